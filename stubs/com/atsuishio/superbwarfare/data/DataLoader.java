// Stand-in for Superb Warfare's DataLoader: reload listener reading data/<ns>/sbw/vehicles/**.json into CustomData.VEHICLE_DATA.
package com.atsuishio.superbwarfare.data;

import com.atsuishio.superbwarfare.api.event.LoadingDataEvent;
import com.atsuishio.superbwarfare.api.event.LoadingJsonEvent;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.VehicleData;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.common.MinecraftForge;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLoader implements PreparableReloadListener {
    private static final Logger LOGGER = LoggerFactory.getLogger("superbwarfare/DataLoader");
    public static final String VEHICLE_DIR = "sbw/vehicles";
    /** Data object (by identity) -> its serialized JSON; invalidate after mutating a data object in place. */
    public static final Cache<Object, JsonObject> JSON_OBJECT_CACHE = CacheBuilder.newBuilder().weakKeys().build();

    @Override
    public void reload(ResourceManager manager) {
        Map<String, DefaultVehicleData> loaded = new LinkedHashMap<>();
        Map<ResourceLocation, List<Resource>> found = manager.m_214160_(VEHICLE_DIR, rl -> rl.m_135815_().endsWith(".json"));
        for (Map.Entry<ResourceLocation, List<Resource>> e : found.entrySet()) {
            List<Resource> stack = e.getValue();
            if (stack == null || stack.isEmpty()) continue;
            String path = e.getKey().m_135815_();
            String id = e.getKey().m_135827_() + ":" + path.substring(VEHICLE_DIR.length() + 1, path.length() - ".json".length());
            Resource top = stack.get(stack.size() - 1); // later packs win
            try (Reader r = top.m_215508_()) {
                JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                MinecraftForge.EVENT_BUS.post(new LoadingJsonEvent(id, json));
                DefaultVehicleData data = new DefaultVehicleData(id, json);
                MinecraftForge.EVENT_BUS.post(new LoadingDataEvent.Vehicle(id, data));
                loaded.put(id, data);
            } catch (Exception ex) {
                LOGGER.error("Failed to load vehicle data {} from {}", id, top.m_215506_(), ex);
            }
        }
        CustomData.VEHICLE_DATA.clear();
        CustomData.VEHICLE_DATA.putAll(loaded);
        JSON_OBJECT_CACHE.invalidateAll();
        VehicleData.dataCache.invalidateAll();
        LOGGER.info("Loaded {} vehicle data files", loaded.size());
    }
}
