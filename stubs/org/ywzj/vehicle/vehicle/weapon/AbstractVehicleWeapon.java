// Stand-in for ywzj_vehicle's org.ywzj.vehicle.vehicle.weapon.AbstractVehicleWeapon: a mounted weapon with a magazine.
package org.ywzj.vehicle.vehicle.weapon;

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
}
