// Stand-in for ywzj_vehicle's org.ywzj.vehicle.custom.vehicle.BaseVehicleData: a vehicle definition that builds its entity.
package org.ywzj.vehicle.custom.vehicle;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.ywzj.vehicle.entity.vehicle.AbstractVehicle;

public class BaseVehicleData {
    public final ResourceLocation id;
    public final Supplier<? extends EntityType<? extends AbstractVehicle>> type;
    /** Optional extra setup of a fresh vehicle (e.g. adding part units); may be null. */
    public Consumer<AbstractVehicle> setup;

    public BaseVehicleData(ResourceLocation id, Supplier<? extends EntityType<? extends AbstractVehicle>> type) {
        this.id = id;
        this.type = type;
    }

    /** Creates (does not add) the vehicle at pos facing yRot; null if the type yields no entity. */
    public AbstractVehicle construct(Level level, Vec3 pos, float xRot, float yRot) {
        AbstractVehicle v = type.get().m_20615_(level);
        if (v == null) return null;
        v.vehicleData = this;
        v.m_146884_(pos);
        v.m_146922_(yRot);
        v.m_146926_(xRot);
        if (setup != null) setup.accept(v);
        return v;
    }
}
