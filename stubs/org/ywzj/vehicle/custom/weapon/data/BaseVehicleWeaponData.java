// Stand-in for ywzj_vehicle's org.ywzj.vehicle.custom.weapon.data.BaseVehicleWeaponData: a weapon definition (capacity, reload).
package org.ywzj.vehicle.custom.weapon.data;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

public class BaseVehicleWeaponData {
    public int capacity;
    public Reload reload;

    public BaseVehicleWeaponData(int capacity, Reload reload) {
        this.capacity = capacity;
        this.reload = reload;
    }

    public int getCapacity() {
        return capacity;
    }

    public Reload getReload() {
        return reload;
    }

    public static class Reload {
        public Ingredient ammo;
        public int time;

        public Reload(Ingredient ammo, int time) {
            this.ammo = ammo;
            this.time = time;
        }

        public Ingredient getAmmo() {
            return ammo;
        }

        /** True if the stack is non-empty and accepted by the ammo ingredient. */
        public boolean isAmmo(ItemStack stack) {
            return ammo != null && stack != null && !stack.m_41619_() && ammo.test(stack);
        }
    }
}
