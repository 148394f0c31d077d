// Stand-in for Superb Warfare's vehicle GeoModel: one model per vehicle type, its bones registered by whoever loads it.
package com.atsuishio.superbwarfare.client.model.entity;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.GeoModel;

public class VehicleModel<T extends VehicleEntity> extends GeoModel<T> {
    public final ResourceLocation id;

    public VehicleModel(ResourceLocation id) { this.id = id; }
}
