// Stand-in for Superb Warfare's GunData: a live weapon instance on one vehicle (own mutable ShootPos copy, muzzle cycling).
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import java.util.List;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4d;
import org.joml.Vector4d;

public class GunData {
    private final VehicleEntity vehicle;
    private final String name;
    private final DefaultGunData data;
    final ShootPos shootPos;
    public int shootIndex;

    public GunData(VehicleEntity vehicle, String name, DefaultGunData data) {
        this.vehicle = vehicle;
        this.name = name;
        this.data = data;
        this.shootPos = data.getShootPos() == null ? null : data.getShootPos().copy();
    }

    public <T> T get(GunProp<T> prop) { return prop.read(this); }
    public String name() { return name; }
    public DefaultGunData data() { return data; }

    /** World position of the next muzzle at a partial tick (the vehicle position when there is no muzzle). */
    public Vec3 firePosition(float partialTicks) {
        if (shootPos == null || shootPos.getPositions().isEmpty()) return vehicle.m_20182_();
        List<Vec3> list = shootPos.getPositions();
        Vec3 local = list.get(Math.floorMod(shootIndex, list.size()));
        Matrix4d m = vehicle.getTransformFromString(shootPos.getTransform(), partialTicks);
        if (m == null) return vehicle.m_20182_();
        Vector4d w = vehicle.transformPosition(m, local.f_82479_, local.f_82480_, local.f_82481_);
        return new Vec3(w.x, w.y, w.z);
    }

    public Vec3 firePosition() { return firePosition(1.0F); }

    /** Advances to the next muzzle after a shot. */
    public void cycle() { shootIndex++; }
}
