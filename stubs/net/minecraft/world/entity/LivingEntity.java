// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.LivingEntity: an entity with health and two hands.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    private float health, maxHealth = 20.0F;
    private final Map<InteractionHand, ItemStack> hands = new EnumMap<>(InteractionHand.class);
    private DamageSource lastDamageSource;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = maxHealth;
    }

    public float m_21223_() { return health; } // getHealth
    public void m_21153_(float h) { health = Math.max(0.0F, Math.min(h, maxHealth)); } // setHealth
    public float m_21233_() { return maxHealth; } // getMaxHealth
    @Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; } // isAlive

    /**
     * This stub only records the source and subtracts the amount from health. Minecraft's hurt
     * also applies invulnerability time, armor, effects and death handling.
     */
    @Override public boolean m_6469_(DamageSource source, float amount) { // hurt
        if (m_213877_() || health <= 0.0F || amount <= 0.0F) return false;
        lastDamageSource = source;
        m_21153_(health - amount);
        return true;
    }

    public ItemStack m_21120_(InteractionHand hand) { return hands.getOrDefault(hand, ItemStack.f_41583_); } // getItemInHand
    public void m_21008_(InteractionHand hand, ItemStack stack) { hands.put(hand, stack); } // setItemInHand
}
