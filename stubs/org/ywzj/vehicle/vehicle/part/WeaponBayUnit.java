// Stand-in for ywzj_vehicle's org.ywzj.vehicle.vehicle.part.WeaponBayUnit: a weapon bay (hardpoint) holding one weapon.
package org.ywzj.vehicle.vehicle.part;

public class WeaponBayUnit {
    public final String name;

    public WeaponBayUnit(String name) {
        this.name = name;
    }
}
