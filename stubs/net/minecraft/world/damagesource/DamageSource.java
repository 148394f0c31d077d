// Stand-in for Minecraft 1.20.1's net.minecraft.world.damagesource.DamageSource: a damage type plus direct and causing entity; type tags are held in the public tags set.
package net.minecraft.world.damagesource;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity, causingEntity;
    /** Stand-in: the damage-type tags this source's type belongs to (MC reads them from the type's registry holder). */
    public final Set<TagKey<DamageType>> tags = new HashSet<>();

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) { this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity; }
    public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null); }

    @SafeVarargs
    public final DamageSource withTags(TagKey<DamageType>... tags) { java.util.Collections.addAll(this.tags, tags); return this; }

    public Entity m_7640_() { return directEntity; } // getDirectEntity
    public Entity m_7639_() { return causingEntity; } // getEntity
    public boolean m_269533_(TagKey<DamageType> tag) { return tags.contains(tag) || type.m_203656_(tag); } // is(tag)
    public String m_19385_() { return type.m_203334_().msgId(); } // getMsgId

    @Override public String toString() { return "DamageSource (" + m_19385_() + ")"; }
}
