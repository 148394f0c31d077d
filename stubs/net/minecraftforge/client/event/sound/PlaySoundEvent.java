// Stand-in for Forge's net.minecraftforge.client.event.sound.PlaySoundEvent: a sound about to play; setSound(null) mutes it (Forge bus, client).
package net.minecraftforge.client.event.sound;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraftforge.eventbus.api.Event;

public class PlaySoundEvent extends Event {
    private final String name;
    private SoundInstance sound;

    /** The engine is not kept (the mod passes null). */
    public PlaySoundEvent(SoundEngine engine, SoundInstance sound) {
        this.sound = sound;
        this.name = sound.m_7904_().m_135815_();
    }

    /** The sound's path (without namespace). */
    public String getName() {
        return name;
    }

    public SoundInstance getSound() {
        return sound;
    }

    public void setSound(SoundInstance sound) {
        this.sound = sound;
    }
}
