// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.sounds.SoundInstance: a requested or playing sound.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation m_7904_();
    /** resolve: looks the event up in the manager and picks the Sound; null when the event is unknown. */
    WeighedSoundEvents m_6775_(SoundManager manager);
    Sound m_5891_();
    SoundSource m_8070_();
    boolean m_7775_();
    boolean m_7796_();
    int m_7766_();
    float m_7769_();
    float m_7783_();
    double m_7772_();
    double m_7780_();
    double m_7778_();
    Attenuation m_7438_();
    /** canStartSilent: keep the channel even at zero volume. */
    default boolean m_7767_() { return false; }

    enum Attenuation { NONE, LINEAR }
}
