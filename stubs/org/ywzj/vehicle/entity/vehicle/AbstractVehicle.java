// Stand-in for ywzj_vehicle's org.ywzj.vehicle.entity.vehicle.AbstractVehicle: a vehicle with health, part units and an inventory.
package org.ywzj.vehicle.entity.vehicle;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.ywzj.vehicle.custom.vehicle.BaseVehicleData;
import org.ywzj.vehicle.entity.InventoryEntity;
import org.ywzj.vehicle.vehicle.part.PartUnit;

public abstract class AbstractVehicle extends InventoryEntity {
    public final List<PartUnit<?>> partUnits = new ArrayList<>();
    /** The definition this vehicle was built from (BaseVehicleData.construct), or null. */
    public BaseVehicleData vehicleData;
    public float maxHealth = 100.0F;
    protected float health = maxHealth;

    protected AbstractVehicle(EntityType<? extends AbstractVehicle> type, Level level) {
        super(type, level);
    }

    public List<PartUnit<?>> getPartUnits() {
        return partUnits;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, maxHealth));
    }

    public boolean isDestroyed() {
        return health <= 0.0F;
    }

    /** Movement for this tick (blocks), applied to the position by m_8119_ while not destroyed. */
    protected abstract Vec3 tickMove();

    protected void m_8097_() {
    }

    public void m_8119_() {
        super.m_8119_();
        if (isDestroyed()) return;
        Vec3 move = tickMove();
        if (move != null && !move.equals(Vec3.f_82478_)) m_146884_(m_20182_().m_82549_(move));
    }

    public void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) setHealth(tag.m_128457_("Health"));
    }

    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
    }
}
