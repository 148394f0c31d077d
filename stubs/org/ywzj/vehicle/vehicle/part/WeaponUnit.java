// Stand-in for ywzj_vehicle's org.ywzj.vehicle.vehicle.part.WeaponUnit: a turret/weapon part with weapon lists and sub-units.
package org.ywzj.vehicle.vehicle.part;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ywzj.vehicle.vehicle.weapon.AbstractVehicleWeapon;

public class WeaponUnit extends PartUnit<Void> {
    public final List<WeaponUnit> subWeaponUnits = new ArrayList<>();
    public final List<AbstractVehicleWeapon<?>> weapons = new ArrayList<>();
    public final List<AbstractVehicleWeapon<?>> secondaryWeapons = new ArrayList<>();
    public final List<AbstractVehicleWeapon<?>> independentWeapons = new ArrayList<>();
    public final List<AbstractVehicleWeapon<?>> fullSalvoWeapons = new ArrayList<>();
    public final List<AbstractVehicleWeapon<?>> indexedWeapons = new ArrayList<>();
    public final Map<AbstractVehicleWeapon<?>, WeaponBayUnit> weaponBayUnits = new LinkedHashMap<>();

    public WeaponUnit(String name) {
        super(name, null);
    }

    public List<WeaponUnit> getSubWeaponUnits() {
        return subWeaponUnits;
    }
}
