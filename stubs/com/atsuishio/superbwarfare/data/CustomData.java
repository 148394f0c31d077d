// Stand-in for Superb Warfare's CustomData: the loaded per-type data, rebuilt by DataLoader on every data reload.
package com.atsuishio.superbwarfare.data;

import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CustomData {
    /** Entity-type id "ns:path" -> global vehicle data. */
    public static final Map<String, DefaultVehicleData> VEHICLE_DATA = new ConcurrentHashMap<>();

    private CustomData() {}
}
