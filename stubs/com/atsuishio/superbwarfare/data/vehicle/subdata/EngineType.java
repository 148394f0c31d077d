// Stand-in for Superb Warfare's engine kind of a vehicle ("EngineType" of the vehicle JSON).
package com.atsuishio.superbwarfare.data.vehicle.subdata;

public enum EngineType {
    EMPTY, TRACK, WHEEL, SHIP, HELICOPTER, AIRCRAFT;

    public static EngineType fromName(String name) {
        if (name == null) return EMPTY;
        for (EngineType t : values()) if (t.name().equalsIgnoreCase(name.trim())) return t;
        return EMPTY;
    }
}
