// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.EntityType: an entity type (factory, category, size, tags); its id comes from Forge's ENTITY_TYPES registry.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    /** The player type (players are not created through the factory). */
    public static final EntityType<Player> f_20532_ = Builder.<Player>m_20704_((t, l) -> null, MobCategory.MISC).m_20699_(0.6F, 1.8F).m_20712_("player"); // PLAYER

    /** Stand-in: the entity-type tags this type is in (MC loads them from data/<ns>/tags/entity_types). */
    public final Set<TagKey<EntityType<?>>> tags = new HashSet<>();
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width, height;
    private final int clientTrackingRange, updateInterval;
    private final String name;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, int clientTrackingRange, int updateInterval, String name) {
        this.factory = factory; this.category = category; this.width = width; this.height = height;
        this.clientTrackingRange = clientTrackingRange; this.updateInterval = updateInterval; this.name = name;
    }

    public static ResourceLocation m_20613_(EntityType<?> type) { return ForgeRegistries.ENTITY_TYPES.getKey(type); } // getKey

    public T m_20615_(Level level) { return factory.create(this, level); } // create
    /**
     * This stub checks only the public tags set, which starts empty. Minecraft asks the type's
     * registry holder, which is filled from loaded tag data.
     */
    public boolean m_204039_(TagKey<EntityType<?>> tag) { return tags.contains(tag); } // is(tag)
    public float m_20678_() { return width; } // getWidth
    public float m_20679_() { return height; } // getHeight

    @Override public String toString() { ResourceLocation id = m_20613_(this); return "EntityType{" + (id != null ? id : name) + "}"; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F, height = 1.8F;
        private int clientTrackingRange = 5, updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) { this.factory = factory; this.category = category; }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) { return new Builder<>(factory, category); } // of
        public Builder<T> m_20699_(float width, float height) { this.width = width; this.height = height; return this; } // sized
        public Builder<T> m_20717_(int interval) { this.updateInterval = interval; return this; } // updateInterval
        public Builder<T> m_20702_(int range) { this.clientTrackingRange = range; return this; } // clientTrackingRange
        public EntityType<T> m_20712_(String name) { return new EntityType<>(factory, category, width, height, clientTrackingRange, updateInterval, name); } // build
    }
}
