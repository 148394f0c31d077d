// Stand-in for Superb Warfare's damage types and their sources (gunfire carries #superbwarfare:gun_damage).
package com.atsuishio.superbwarfare.init;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public final class ModDamageTypes {
    public static final TagKey<DamageType> GUN_DAMAGE = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("superbwarfare", "gun_damage"));
    public static final TagKey<DamageType> PROJECTILE_ABSOLUTE = TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("superbwarfare", "projectile_absolute"));
    public static final DamageType GUN_FIRE = new DamageType("superbwarfare.gunfire");
    public static final DamageType CUSTOM_EXPLOSION = new DamageType("superbwarfare.custom_explosion");

    public static DamageSource gunFire(Entity projectile, Entity shooter) {
        // Vanilla DamageSource.is reads tags from the registered damage type, but this
        // unregistered direct holder carries none, so the tag is attached to the source here.
        return new DamageSource(Holder.m_205709_(GUN_FIRE), projectile, shooter).withTags(GUN_DAMAGE);
    }

    public static DamageSource customExplosion(Entity source, Entity attacker) {
        return new DamageSource(Holder.m_205709_(CUSTOM_EXPLOSION), source, attacker);
    }

    private ModDamageTypes() {}
}
