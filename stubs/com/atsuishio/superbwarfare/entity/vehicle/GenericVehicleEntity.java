// Stand-in for Superb Warfare's concrete vehicles: one plain class whose behaviour (engine, seats, boxes, guns) comes wholly from its data JSON.
package com.atsuishio.superbwarfare.entity.vehicle;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class GenericVehicleEntity extends VehicleEntity {
    public GenericVehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
    }
}
