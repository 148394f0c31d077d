// Stand-in for ywzj_vehicle's org.ywzj.vehicle.vehicle.weapon.AbstractVehicleWeapon: a mounted weapon with a magazine.
package org.ywzj.vehicle.vehicle.weapon;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.IItemHandler;
import org.ywzj.vehicle.custom.weapon.data.BaseVehicleWeaponData;

public abstract class AbstractVehicleWeapon<T extends BaseVehicleWeaponData> {
    protected final T data;
    protected int remainAmmo;

    protected AbstractVehicleWeapon(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    public int getMaxCapacity() {
        return data.getCapacity();
    }

    public int getRemainAmmo() {
        return remainAmmo;
    }

    public void setRemainAmmo(int remainAmmo) {
        this.remainAmmo = Math.max(0, Math.min(remainAmmo, getMaxCapacity()));
    }

    /** Fires one round if loaded. */
    public boolean fire() {
        if (remainAmmo <= 0) return false;
        remainAmmo--;
        return true;
    }

    /** Fills the magazine from matching ammo in the inventory, taking items out of it; returns rounds loaded. */
    public int reloadFrom(IItemHandler inventory) {
        BaseVehicleWeaponData.Reload reload = data.getReload();
        if (reload == null || inventory == null) return 0;
        int loaded = 0;
        for (int i = 0; i < inventory.getSlots() && remainAmmo < getMaxCapacity(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!reload.isAmmo(stack)) continue;
            int take = Math.min(stack.m_41613_(), getMaxCapacity() - remainAmmo);
            stack.m_41774_(take);
            remainAmmo += take;
            loaded += take;
        }
        return loaded;
    }
}
