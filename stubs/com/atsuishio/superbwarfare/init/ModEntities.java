// Stand-in for Superb Warfare's ModEntities: its projectile types and four data-driven vehicle types.
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.entity.projectile.CannonShellEntity;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.GenericVehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModEntities {
    public static final DeferredRegister<EntityType<?>> REGISTRY = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "superbwarfare");

    public static final RegistryObject<EntityType<ProjectileEntity>> PROJECTILE = REGISTRY.register("projectile",
            () -> EntityType.Builder.<ProjectileEntity>m_20704_(ProjectileEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F).m_20712_("projectile"));
    public static final RegistryObject<EntityType<CannonShellEntity>> CANNON_SHELL = REGISTRY.register("cannon_shell",
            () -> EntityType.Builder.<CannonShellEntity>m_20704_(CannonShellEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("cannon_shell"));
    /** Vehicle types; each reads data/superbwarfare/sbw/vehicles/<name>.json. */
    public static final RegistryObject<EntityType<GenericVehicleEntity>> TANK = vehicle("tank", 4.0F, 2.5F);
    public static final RegistryObject<EntityType<GenericVehicleEntity>> CAR = vehicle("car", 2.5F, 2.0F);
    public static final RegistryObject<EntityType<GenericVehicleEntity>> BOAT = vehicle("boat", 3.0F, 1.5F);
    public static final RegistryObject<EntityType<GenericVehicleEntity>> HELICOPTER = vehicle("helicopter", 3.0F, 3.0F);

    private static RegistryObject<EntityType<GenericVehicleEntity>> vehicle(String name, float width, float height) {
        return REGISTRY.register(name, () -> EntityType.Builder.<GenericVehicleEntity>m_20704_(GenericVehicleEntity::new, MobCategory.MISC)
                .m_20699_(width, height).m_20702_(10).m_20712_(name));
    }

    private ModEntities() {}
}
