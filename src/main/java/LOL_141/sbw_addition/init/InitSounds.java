/*
 * Exposes the sound event DeferredRegister from this package by pointing at ModSoundEvents'
 * register; it defines no sound events itself.
 */
package LOL_141.sbw_addition.init;

import LOL_141.sbw_addition.client.audio.ModSoundEvents;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;

/**
 * 音效事件注册表。
 *
 * 仅作为 {@link ModSoundEvents} 的对外入口存在(不单独定义任何
 * SoundEvent)。
 */
public final class InitSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            ModSoundEvents.SOUND_EVENTS;

    private InitSounds() {
    }
}
