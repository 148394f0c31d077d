// Stand-in for Superb Warfare's VehicleData: per-entity wrapper computing the entity's effective data from the global type data.
package com.atsuishio.superbwarfare.data.vehicle;

import com.atsuishio.superbwarfare.data.CustomData;
import com.atsuishio.superbwarfare.data.DataLoader;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonObject;
import java.util.concurrent.ExecutionException;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class VehicleData {
    /** Serialized global data (by identity) -> data parsed from it; shared by the entities of one type. */
    public static final Cache<JsonObject, DefaultVehicleData> dataCache = CacheBuilder.newBuilder().weakKeys().build();

    private final Entity entity;
    private DefaultVehicleData computed;
    private DefaultVehicleData source;

    public VehicleData(Entity entity) { this.entity = entity; }

    public String typeId() {
        var key = EntityType.m_20613_(entity.m_6095_());
        return key == null ? "" : key.toString();
    }

    /** The effective data; rebuilt when the global data object of the type was replaced (datapack reload). */
    public DefaultVehicleData compute() {
        if (computed == null || source != CustomData.VEHICLE_DATA.get(typeId())) update();
        return computed;
    }

    /** Recompute from the global data, through DataLoader.JSON_OBJECT_CACHE (so in-place edits show after invalidate). */
    public void update() {
        String id = typeId();
        DefaultVehicleData global = CustomData.VEHICLE_DATA.get(id);
        source = global;
        if (global == null) {
            computed = new DefaultVehicleData(id, new JsonObject());
            return;
        }
        try {
            JsonObject json = DataLoader.JSON_OBJECT_CACHE.get(global, global::toJson);
            computed = dataCache.get(json, () -> new DefaultVehicleData(id, json));
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
