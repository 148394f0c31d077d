// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.SoundManager: sound events from the client assets' sounds.json files, and a list of "playing" sounds (no audio); play() posts Forge's PlaySoundEvent.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    private final ResourceManager resources;
    private Map<ResourceLocation, WeighedSoundEvents> registry;
    /** Sounds currently "playing" (added by m_120367_ when the PlaySoundEvent leaves a sound). */
    public final List<SoundInstance> playing = new ArrayList<>();

    public SoundManager(ResourceManager resources) { this.resources = resources; }

    /** getSoundEvent: null when the id is in no sounds.json on the classpath. */
    public WeighedSoundEvents m_120384_(ResourceLocation id) {
        if (registry == null) reload();
        return registry.get(id);
    }

    /** Rescans assets/<ns>/sounds.json in every pack of the resource manager, bottom pack first; a later copy adds to
     *  an event's sounds unless it says "replace": true. */
    public void reload() {
        Map<ResourceLocation, WeighedSoundEvents> map = new HashMap<>();
        Map<ResourceLocation, List<Resource>> files = resources.m_214160_("", id -> id.m_135815_().equals("sounds.json"));
        for (Map.Entry<ResourceLocation, List<Resource>> file : files.entrySet()) {
            String ns = file.getKey().m_135827_();
            for (Resource res : file.getValue()) {
                try (Reader r = res.m_215508_()) {
                    JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : root.entrySet()) register(map, ns, e.getKey(), e.getValue().getAsJsonObject());
                } catch (Exception ex) {
                    throw new IllegalStateException("Bad sounds.json " + file.getKey() + " in pack " + res.m_215506_(), ex);
                }
            }
        }
        registry = map;
    }

    private void register(Map<ResourceLocation, WeighedSoundEvents> map, String ns, String name, JsonObject def) {
        ResourceLocation id = new ResourceLocation(ns, name);
        WeighedSoundEvents old = map.get(id);
        boolean replace = def.has("replace") && def.get("replace").getAsBoolean();
        String subtitle = def.has("subtitle") ? def.get("subtitle").getAsString() : old != null ? old.getSubtitle() : null;
        WeighedSoundEvents events = new WeighedSoundEvents(id, subtitle, this::m_120384_);
        if (old != null && !replace) old.getSounds().forEach(events::addSound);
        if (def.has("sounds")) {
            for (JsonElement el : def.getAsJsonArray("sounds")) {
                JsonObject o = el.isJsonPrimitive() ? null : el.getAsJsonObject();
                String file = o == null ? el.getAsString() : o.get("name").getAsString();
                ResourceLocation loc = ResourceLocation.m_135820_(file);
                if (loc == null) throw new IllegalArgumentException("Invalid sound name '" + file + "' in " + id);
                events.addSound(new Sound(loc,
                        o != null && o.has("volume") ? o.get("volume").getAsFloat() : 1F,
                        o != null && o.has("pitch") ? o.get("pitch").getAsFloat() : 1F,
                        o != null && o.has("weight") ? o.get("weight").getAsInt() : 1,
                        o != null && o.has("type") && "event".equals(o.get("type").getAsString()) ? Sound.Type.SOUND_EVENT : Sound.Type.FILE,
                        o != null && o.has("stream") && o.get("stream").getAsBoolean(),
                        o != null && o.has("preload") && o.get("preload").getAsBoolean(),
                        o != null && o.has("attenuation_distance") ? o.get("attenuation_distance").getAsInt() : 16));
            }
        }
        map.put(id, events);
    }

    /** play: posts PlaySoundEvent on the Forge bus; the resulting sound (if any) is resolved and added to playing. */
    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(null, sound);
        MinecraftForge.EVENT_BUS.post(event);
        SoundInstance result = event.getSound();
        if (result == null) return;
        result.m_6775_(this);
        playing.add(result);
    }

    public void m_120399_(SoundInstance sound) { playing.remove(sound); }
    public boolean m_120403_(SoundInstance sound) { return playing.contains(sound); }

    /** Ticks every playing tickable sound and drops the ones that stopped. */
    public void tick() {
        for (SoundInstance s : new ArrayList<>(playing)) {
            if (s instanceof TickableSoundInstance t) {
                if (!t.m_7801_()) t.m_7788_();
                if (t.m_7801_()) playing.remove(s);
            }
        }
    }
}
