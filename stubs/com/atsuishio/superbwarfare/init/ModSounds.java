// Stand-in for Superb Warfare's ModSounds: the sound events its projectiles play ("superbwarfare:hit", "superbwarfare:indication_vehicle").
package com.atsuishio.superbwarfare.init;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> REGISTRY = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "superbwarfare");
    public static final SoundEvent HIT = SoundEvent.m_262824_(new ResourceLocation("superbwarfare", "hit"));
    public static final SoundEvent INDICATION_VEHICLE = SoundEvent.m_262824_(new ResourceLocation("superbwarfare", "indication_vehicle"));

    static {
        REGISTRY.register("hit", () -> HIT);
        REGISTRY.register("indication_vehicle", () -> INDICATION_VEHICLE);
    }

    private ModSounds() {}
}
