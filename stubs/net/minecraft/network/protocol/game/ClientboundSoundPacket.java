// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSoundPacket: play-sound packet holding its values for tests to read.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

/**
 * Only stores its sound values for reading, with no encoding or handling.
 */
public class ClientboundSoundPacket implements Packet<Object> {
    private final Holder<SoundEvent> sound;
    private final SoundSource source;
    private final double x, y, z;
    private final float volume, pitch;
    private final long seed;

    public ClientboundSoundPacket(Holder<SoundEvent> sound, SoundSource source, double x, double y, double z,
                                  float volume, float pitch, long seed) {
        // Coordinates are kept exactly, whereas Minecraft's packet stores them in eighths of a
        // block.
        this.sound = sound; this.source = source; this.x = x; this.y = y; this.z = z;
        this.volume = volume; this.pitch = pitch; this.seed = seed;
    }

    public Holder<SoundEvent> getSound() { return sound; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }

    @Override public String toString() {
        return "ClientboundSoundPacket[" + sound + ", " + source + ", " + x + ", " + y + ", " + z + ", vol=" + volume + ", pitch=" + pitch + "]";
    }
}
