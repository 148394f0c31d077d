// Stand-in for ywzj_vehicle's org.ywzj.vehicle.custom.CommonAssetsManager: registry of data-driven vehicle definitions by id.
package org.ywzj.vehicle.custom;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import org.ywzj.vehicle.custom.vehicle.BaseVehicleData;

public class CommonAssetsManager {
    /** Vehicle definitions by id; the host/tests fill it (ywzj fills it from data packs). */
    public static final Map<ResourceLocation, BaseVehicleData> VEHICLE_DATA = new LinkedHashMap<>();
    private static final CommonAssetsManager VEHICLE_DATA_MANAGER = new CommonAssetsManager();

    public static CommonAssetsManager vehicleDataManager() {
        return VEHICLE_DATA_MANAGER;
    }

    public Optional<BaseVehicleData> getVehicleData(ResourceLocation id) {
        return Optional.ofNullable(VEHICLE_DATA.get(id));
    }
}
