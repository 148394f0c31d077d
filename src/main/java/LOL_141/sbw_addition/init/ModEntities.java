/*
 * Builds a deferred entity-type register under the sbw_addition namespace with one entry and
 * exposes a method that attaches it to the mod event bus. The entry's builder lambda is not run
 * when the class loads; it runs only when the register fires after being attached.
 */
package LOL_141.sbw_addition.init;

import LOL_141.sbw_addition.entity.SupplyStationEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * 实体注册。
 *
 * 当前只注册一个 {@link SupplyStationEntity}（弹药补給站）。
 */
public final class ModEntities {

    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "sbw_addition");

    /**
     * The registry id and the string passed to the builder's last call are both
     * "ammo_supply_station". SUPPLY_STATION.get() works only after registration has run, and
     * SupplyStationItem relies on that when it falls back to this type.
     */
    public static final RegistryObject<EntityType<SupplyStationEntity>> SUPPLY_STATION =
            ENTITIES.register("ammo_supply_station",
                    () -> EntityType.Builder.<SupplyStationEntity>m_20704_(SupplyStationEntity::new, MobCategory.MISC)
                            .m_20699_(2.0F, 2.0F)
                            .m_20717_(1)
                            .m_20702_(32)
                            .m_20712_("ammo_supply_station"));

    private ModEntities() {
    }

    /**
     * Must be called with the mod event bus. Without this call the entry is never registered, and
     * SUPPLY_STATION.get() has nothing to return.
     */
    public static void register(IEventBus modBus) {
        ENTITIES.register(modBus);
    }
}
