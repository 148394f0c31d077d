// Stand-in for Superb Warfare's LoadingDataEvent: posted on the Forge bus after a data object is built from its JSON.
package com.atsuishio.superbwarfare.api.event;

import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import net.minecraftforge.eventbus.api.Event;

public class LoadingDataEvent<T> extends Event {
    private final String id;
    private final T data;

    protected LoadingDataEvent(String id, T data) {
        this.id = id;
        this.data = data;
    }

    public String getId() { return id; }
    public T getData() { return data; }

    public static class Vehicle extends LoadingDataEvent<DefaultVehicleData> {
        public Vehicle(String id, DefaultVehicleData data) { super(id, data); }
    }
}
