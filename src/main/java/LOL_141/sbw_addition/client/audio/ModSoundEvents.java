/*
 * Holds a deferred register of sound events under the sbw_addition namespace, with one radio sound
 * entry.
 */
package LOL_141.sbw_addition.client.audio;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSoundEvents {
    /**
     * Entries added here only become live once this register is handed to an event bus.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "sbw_addition");
    /**
     * Registry name and sound location are both sbw_addition:radio; RADIO resolves only after
     * SOUND_EVENTS is registered.
     */
    public static final RegistryObject<SoundEvent> RADIO =
            SOUND_EVENTS.register("radio", () -> SoundEvent.m_262824_(new ResourceLocation("sbw_addition", "radio")));

    /**
     * The class only holds static members and is never instantiated.
     */
    private ModSoundEvents() {
    }
}
