// Stand-in for ywzj_vehicle's org.ywzj.vehicle.entity.vehicle.TrackedVehicle: a tracked vehicle that coasts to a stop.
package org.ywzj.vehicle.entity.vehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class TrackedVehicle extends AbstractVehicle {
    public static final double TRACK_FRICTION = 0.8;

    public TrackedVehicle(EntityType<? extends AbstractVehicle> type, Level level) {
        super(type, level);
    }

    /** Track friction slows the current velocity; the slowed velocity is this tick's movement. */
    protected Vec3 tickMove() {
        Vec3 v = m_20184_().m_82490_(TRACK_FRICTION);
        if (v.m_82556_() < 1.0E-6) v = Vec3.f_82478_;
        m_20334_(v.f_82479_, v.f_82480_, v.f_82481_);
        return v;
    }
}
