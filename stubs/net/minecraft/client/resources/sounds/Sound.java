// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.Sound: one entry of a sounds.json event.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public class Sound {
    private final ResourceLocation location;
    private final float volume, pitch;
    private final int weight, attenuationDistance;
    private final Type type;
    private final boolean stream, preload;

    public Sound(ResourceLocation location, float volume, float pitch, int weight, Type type, boolean stream, boolean preload, int attenuationDistance) {
        this.location = location; this.volume = volume; this.pitch = pitch; this.weight = weight; this.type = type;
        this.stream = stream; this.preload = preload; this.attenuationDistance = attenuationDistance;
    }

    /** getLocation: the name as written in sounds.json ("ns:path"; no namespace means minecraft). */
    public ResourceLocation getLocation() { return location; }
    /** getPath: the sound file id "ns:sounds/path.ogg". */
    public ResourceLocation m_119790_() { return new ResourceLocation(location.m_135827_(), "sounds/" + location.m_135815_() + ".ogg"); }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public int getWeight() { return weight; }
    public Type getType() { return type; }
    @Override public String toString() { return "Sound[" + location + "]"; }

    public enum Type { FILE, SOUND_EVENT }
}
