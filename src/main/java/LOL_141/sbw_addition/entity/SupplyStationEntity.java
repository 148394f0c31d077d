/*
 * Refills ammunition for other vehicles within a radius, at a fixed interval, while this
 * TrackedVehicle subclass is active and m_5776_() is false. m_8119_ counts calls, and each time
 * the count reaches the interval it runs supplyNearbyVehicles. That method gathers every weapon
 * unit of each vehicle in range, including nested sub-units. For each weapon it works out the
 * shortfall after loaded ammo and matching items already held in the vehicle's item handler, then
 * inserts that amount. The range, interval and active flag live in synced entity data, with lower
 * bounds enforced by their setters. They are saved to and loaded from NBT together with the
 * counter.
 */
package LOL_141.sbw_addition.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;

import org.ywzj.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.ywzj.vehicle.entity.vehicle.AbstractVehicle;
import org.ywzj.vehicle.entity.vehicle.TrackedVehicle;
import org.ywzj.vehicle.vehicle.part.PartUnit;
import org.ywzj.vehicle.vehicle.part.WeaponBayUnit;
import org.ywzj.vehicle.vehicle.part.WeaponUnit;
import org.ywzj.vehicle.vehicle.weapon.AbstractVehicleWeapon;

public class SupplyStationEntity extends TrackedVehicle {
    /**
     * Range, interval and the active flag are kept in entity data keyed by these accessors;
     * tickCounter is a plain field instead.
     */
    private static final EntityDataAccessor<Float> SUPPLY_RANGE =
            SynchedEntityData.m_135353_(SupplyStationEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> SUPPLY_INTERVAL =
            SynchedEntityData.m_135353_(SupplyStationEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> ACTIVE =
            SynchedEntityData.m_135353_(SupplyStationEntity.class, EntityDataSerializers.f_135035_);

    /**
     * The range is compared squared in supplyNearbyVehicles, so 24 becomes 576.
     */
    private static final float DEFAULT_SUPPLY_RANGE = 24.0f;
    /**
     * Starting interval, and also the fallback in m_8119_ when the stored interval is not
     * positive.
     */
    private static final int DEFAULT_SUPPLY_INTERVAL = 20;

    /**
     * Counts m_8119_ calls since the last supply pass; it is saved as TickCounter so the cycle
     * resumes after a load.
     */
    private int tickCounter = 0;

    public SupplyStationEntity(EntityType<? extends AbstractVehicle> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(SUPPLY_RANGE, DEFAULT_SUPPLY_RANGE);
        this.f_19804_.m_135372_(SUPPLY_INTERVAL, DEFAULT_SUPPLY_INTERVAL);
        this.f_19804_.m_135372_(ACTIVE, true);
    }

    public float getSupplyRange() {
        return this.f_19804_.m_135370_(SUPPLY_RANGE);
    }

    public void setSupplyRange(float range) {
        // Clamped to at least 1, so setSupplyRange(0) stores 1.0; values loaded from NBT pass
        // through here too.
        this.f_19804_.m_135381_(SUPPLY_RANGE, Math.max(1.0f, range));
    }

    public int getSupplyInterval() {
        return this.f_19804_.m_135370_(SUPPLY_INTERVAL);
    }

    public void setSupplyInterval(int interval) {
        // Clamped to at least 1; an interval of 1 runs a supply pass on every m_8119_ call.
        this.f_19804_.m_135381_(SUPPLY_INTERVAL, Math.max(1, interval));
    }

    public boolean isActive() {
        return this.f_19804_.m_135370_(ACTIVE);
    }

    public void setActive(boolean active) {
        this.f_19804_.m_135381_(ACTIVE, active);
    }

    public boolean m_6094_() {
        return false;
    }

    public void m_7334_(Entity pEntity) {
    }

    protected Vec3 tickMove() {
        return Vec3.f_82478_;
    }

    public InteractionResult m_6096_(Player pPlayer, InteractionHand pHand) {
        // Only when m_5776_() is false and the station isDestroyed() does interaction call
        // m_213583_ with the player; every other case returns PASS.
        if (!this.m_9236_().m_5776_() && this.isDestroyed()) {
            this.m_213583_(pPlayer);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        // Nothing below runs when m_5776_() is true, so the counter and the supply logic advance
        // on one side only.
        if (this.m_9236_().m_5776_()) {
            return;
        }

        // An inactive station freezes tickCounter rather than resetting it, so reactivation
        // resumes the count.
        if (!this.isActive()) {
            return;
        }

        this.tickCounter++;
        int interval = this.getSupplyInterval();
        if (interval <= 0) interval = DEFAULT_SUPPLY_INTERVAL;

        // Uses >= rather than ==, so lowering the interval below the current count still fires:
        // with the counter at 15 and the interval changed to 10, the next call reaches 16 and runs
        // a pass.
        if (this.tickCounter >= interval) {
            this.tickCounter = 0;
            supplyNearbyVehicles();
        }
    }

    private void supplyNearbyVehicles() {
        float range = this.getSupplyRange();
        AABB searchBox = this.m_20191_().m_82400_(range);

        // Keeps every vehicle in the box except the station itself, requires m_6084_(), and drops
        // any whose m_20280_ to the station exceeds range squared.
        List<AbstractVehicle> vehicles = this.m_9236_().m_6443_(
                AbstractVehicle.class,
                searchBox,
                v -> v != this && v.m_6084_() && v.m_20280_(this) <= range * range
        );

        for (AbstractVehicle vehicle : vehicles) {
            resupplyVehicle(vehicle);
        }
    }

    private void resupplyVehicle(AbstractVehicle vehicle) {
        List<WeaponUnit> weaponUnits = collectWeaponUnits(vehicle);
        for (WeaponUnit weaponUnit : weaponUnits) {
            resupplyWeaponUnit(vehicle, weaponUnit);
        }
    }

    private List<WeaponUnit> collectWeaponUnits(AbstractVehicle vehicle) {
        List<WeaponUnit> result = new ArrayList<>();
        collectWeaponUnitsRecursive(vehicle, result);
        return result;
    }

    /**
     * Only WeaponUnit parts are collected, and each is added before its sub-units; the WeaponUnit
     * overload below walks sub-units depth-first. Any other kind of part is skipped together with
     * its contents.
     */
    private void collectWeaponUnitsRecursive(AbstractVehicle vehicle, List<WeaponUnit> out) {
        if (vehicle.getPartUnits() == null) {
            return;
        }
        for (PartUnit<?> partUnit : vehicle.getPartUnits()) {
            if (partUnit instanceof WeaponUnit weaponUnit) {
                out.add(weaponUnit);
                for (WeaponUnit sub : weaponUnit.getSubWeaponUnits()) {
                    collectWeaponUnitsRecursive(sub, out);
                }
            }
        }
    }

    private void collectWeaponUnitsRecursive(WeaponUnit unit, List<WeaponUnit> out) {
        out.add(unit);
        for (WeaponUnit sub : unit.getSubWeaponUnits()) {
            collectWeaponUnitsRecursive(sub, out);
        }
    }

    /**
     * Visits every weapon list of the unit plus the weapons keying weaponBayUnits. A weapon found
     * in several lists is processed once per list, but each later visit counts the ammo the
     * earlier one inserted.
     */
    private void resupplyWeaponUnit(AbstractVehicle vehicle, WeaponUnit weaponUnit) {
        for (AbstractVehicleWeapon<?> weapon : weaponUnit.weapons) {
            resupplyWeapon(vehicle, weapon);
        }
        for (AbstractVehicleWeapon<?> weapon : weaponUnit.secondaryWeapons) {
            resupplyWeapon(vehicle, weapon);
        }
        for (AbstractVehicleWeapon<?> weapon : weaponUnit.independentWeapons) {
            resupplyWeapon(vehicle, weapon);
        }
        for (AbstractVehicleWeapon<?> weapon : weaponUnit.fullSalvoWeapons) {
            resupplyWeapon(vehicle, weapon);
        }
        for (AbstractVehicleWeapon<?> weapon : weaponUnit.indexedWeapons) {
            resupplyWeapon(vehicle, weapon);
        }
        for (Map.Entry<AbstractVehicleWeapon<?>, WeaponBayUnit> entry : weaponUnit.weaponBayUnits.entrySet()) {
            resupplyWeapon(vehicle, entry.getKey());
        }
    }

    private void resupplyWeapon(AbstractVehicle vehicle, AbstractVehicleWeapon<?> weapon) {
        if (weapon == null) {
            return;
        }

        BaseVehicleWeaponData.Reload reload = weapon.getData().getReload();
        // Weapons without reload data or without ammo in it are skipped.
        if (reload == null || reload.getAmmo() == null) {
            return;
        }

        int maxCap = weapon.getMaxCapacity();
        // A weapon with no positive capacity is never refilled.
        if (maxCap <= 0) {
            return;
        }

        // Only top up what is missing beyond the loaded ammo and the ammo already stored in the vehicle
        int remain = weapon.getRemainAmmo();
        int stored = countMatchingAmmo(vehicle, reload);
        // With maxCap 40 and remain 10, stored 25 gives need 5, while stored 35 gives -5 and
        // nothing is inserted. stored counts every matching item in the vehicle, so weapons
        // sharing one ammo type also share that stock.
        int need = maxCap - remain - stored;

        if (need <= 0) {
            return;
        }

        insertAmmo(vehicle, reload, need);
    }

    private int countMatchingAmmo(AbstractVehicle vehicle, BaseVehicleWeaponData.Reload reload) {
        Optional<IItemHandler> handlerOpt = vehicle.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve();
        // Without an item-handler capability nothing is counted, and insertAmmo then returns early
        // as well, so no ammo is added.
        if (handlerOpt.isEmpty()) {
            return 0;
        }

        IItemHandler handler = handlerOpt.get();
        int total = 0;
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.m_41619_() && reload.isAmmo(stack)) {
                total += stack.m_41613_();
            }
        }
        return total;
    }

    private void insertAmmo(AbstractVehicle vehicle, BaseVehicleWeaponData.Reload reload, int count) {
        Optional<IItemHandler> handlerOpt = vehicle.getCapability(ForgeCapabilities.ITEM_HANDLER).resolve();
        if (handlerOpt.isEmpty()) {
            return;
        }

        IItemHandler handler = handlerOpt.get();
        int remaining = count;

        // First top up existing matching stacks through insertItem, so the handler's slot limits
        // and change handling apply, then place new stacks in empty slots
        for (int i = 0; i < handler.getSlots() && remaining > 0; i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.m_41619_() && reload.isAmmo(stack)) {
                // Whatever insertItem hands back unplaced becomes the new remaining.
                remaining = handler.insertItem(i, stack.m_255036_(remaining), false).m_41613_();
            }
        }

        if (remaining <= 0) {
            return;
        }

        // New stacks copy the first item listed for the ammo; if that list is empty, whatever is
        // still missing is not placed.
        ItemStack[] matching = reload.getAmmo().m_43908_();
        if (matching.length == 0) {
            return;
        }

        ItemStack prototype = matching[0].m_41777_();
        while (remaining > 0) {
            ItemStack stack = prototype.m_41777_();
            // Each new stack is capped by the prototype's m_41741_() value and by what remains;
            // with 100 remaining and a cap of 64 this gives 64, then 36.
            int add = Math.min(stack.m_41741_(), remaining);
            stack.m_41764_(add);

            ItemStack leftover = handler.insertItem(findInsertSlot(handler), stack, false);
            if (leftover.m_41619_()) {
                remaining -= add;
            } else {
                // Any leftover, even a partial one, ends the loop, so a full handler cannot make
                // it spin.
                break;
            }
        }
    }

    /**
     * Picks the first empty slot, or slot 0 when none is empty; in that case insertItem fills slot
     * 0 only if it can take the stack.
     */
    private int findInsertSlot(IItemHandler handler) {
        for (int i = 0; i < handler.getSlots(); i++) {
            if (handler.getStackInSlot(i).m_41619_()) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        // Each key is optional, so a tag without it keeps the current value; range and interval
        // pass through the clamping setters.
        if (compound.m_128441_("SupplyRange")) {
            this.setSupplyRange(compound.m_128457_("SupplyRange"));
        }
        if (compound.m_128441_("SupplyInterval")) {
            this.setSupplyInterval(compound.m_128451_("SupplyInterval"));
        }
        if (compound.m_128441_("Active")) {
            this.setActive(compound.m_128471_("Active"));
        }
        if (compound.m_128441_("TickCounter")) {
            // The counter is restored without a bound check and goes on from there in m_8119_.
            this.tickCounter = compound.m_128451_("TickCounter");
        }
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        // Key names must match those read in m_7378_, or saved values are ignored on load.
        compound.m_128350_("SupplyRange", this.getSupplyRange());
        compound.m_128405_("SupplyInterval", this.getSupplyInterval());
        compound.m_128379_("Active", this.isActive());
        compound.m_128405_("TickCounter", this.tickCounter);
    }
}
