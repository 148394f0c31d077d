// Stand-in for Superb Warfare's ProjectileEntity: a bullet flying straight with drag and gravity, hitting vehicle OBBs, entity boxes and blocks.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.api.event.ProjectileHitEvent;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModSounds;
import com.atsuishio.superbwarfare.tools.OBB;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Vector3d;

public class ProjectileEntity extends Projectile {
    private String gunItemId = "";
    private float damage = 5.0F;
    private float gravity = 0.03F;
    public int life = 200;

    public ProjectileEntity(EntityType<? extends ProjectileEntity> type, Level level) {
        super(type, level);
    }

    /** A new projectile of the type named by a weapon's "Projectile" entry (cannon shells for "superbwarfare:cannon_shell"). */
    public static ProjectileEntity create(Level level, String projectileId) {
        return "superbwarfare:cannon_shell".equals(projectileId) ? ModEntities.CANNON_SHELL.get().m_20615_(level) : ModEntities.PROJECTILE.get().m_20615_(level);
    }

    public String getGunItemId() { return gunItemId; }
    public void setGunItemId(String id) { gunItemId = id; }
    public float getDamage() { return damage; }
    public void setDamage(float v) { damage = v; }
    public void setGravity(float v) { gravity = v; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 from = m_20182_(), motion = m_20184_(), to = from.m_82549_(motion);
        if (!m_9236_().m_5776_()) {
            HitResult hit = findHit(from, to);
            if (hit != null) {
                m_146884_(hit.m_82450_());
                m_6532_(hit);
                m_146870_();
                return;
            }
        }
        m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        m_20334_(motion.f_82479_ * 0.99, motion.f_82480_ * 0.99 - gravity, motion.f_82481_ * 0.99);
        if (f_19797_ > life) m_146870_();
    }

    /** Nearest hit along from..to: vehicle OBBs (recording the part in sbw$currentHitPart), other entities' boxes, non-air blocks. */
    protected HitResult findHit(Vec3 from, Vec3 to) {
        Entity owner = m_19749_();
        Entity ownVehicle = owner == null ? null : owner.m_20202_();
        HitResult best = null;
        double bestDist = Double.MAX_VALUE;
        OBB.Part bestPart = null;
        Vector3d f = new Vector3d(from.f_82479_, from.f_82480_, from.f_82481_), t = new Vector3d(to.f_82479_, to.f_82480_, to.f_82481_);
        for (Entity e : m_9236_().m_6249_(this, new AABB(from, to).m_82400_(8.0), e -> e != owner && e != ownVehicle && !(e instanceof Projectile) && e.m_6084_())) {
            Vec3 point = null;
            OBB.Part part = null;
            if (e instanceof VehicleEntity v && !v.getOBBs().isEmpty()) {
                int i = OBB.firstHit(v.getOBBs(), f, t);
                if (i >= 0) {
                    Vector3d p = v.getOBBs().get(i).clip(f, t).orElseThrow();
                    point = new Vec3(p.x, p.y, p.z);
                    part = v.getOBBs().get(i).part;
                }
            } else {
                point = clipBox(e.m_20191_(), from, to);
            }
            if (point != null && point.m_82557_(from) < bestDist) {
                bestDist = point.m_82557_(from);
                best = new EntityHitResult(e, point);
                bestPart = part;
            }
        }
        double len = to.m_82546_(from).m_82553_();
        int steps = Math.max(1, (int) Math.ceil(len / 0.05));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_((double) i / steps));
            if (p.m_82557_(from) >= bestDist) break;
            BlockPos pos = BlockPos.m_274561_(p.f_82479_, p.f_82480_, p.f_82481_);
            if (!m_9236_().m_8055_(pos).m_60795_()) {
                best = new BlockHitResult(p, Direction.UP, pos, false);
                bestPart = null;
                break;
            }
        }
        if (best != null) sbw$currentHitPart = bestPart;
        return best;
    }

    /** First point of from..to inside the box, or null. */
    private static Vec3 clipBox(AABB b, Vec3 from, Vec3 to) {
        double[] o = {from.f_82479_, from.f_82480_, from.f_82481_}, d = {to.f_82479_ - o[0], to.f_82480_ - o[1], to.f_82481_ - o[2]};
        double[] min = {b.f_82288_, b.f_82289_, b.f_82290_}, max = {b.f_82291_, b.f_82292_, b.f_82293_};
        double tMin = 0, tMax = 1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-12) {
                if (o[i] < min[i] || o[i] > max[i]) return null;
            } else {
                double t1 = (min[i] - o[i]) / d[i], t2 = (max[i] - o[i]) / d[i];
                tMin = Math.max(tMin, Math.min(t1, t2));
                tMax = Math.min(tMax, Math.max(t1, t2));
                if (tMin > tMax) return null;
            }
        }
        return new Vec3(o[0] + d[0] * tMin, o[1] + d[1] * tMin, o[2] + d[2] * tMin);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        Entity target = result.m_82443_();
        if (target instanceof VehicleEntity vehicle) onHitVehicle(vehicle, result.m_82450_());
        else onHitEntity(target, result.m_82450_(), target instanceof LivingEntity && result.m_82450_().f_82480_ >= target.m_20188_() - 0.25);
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        BlockPos pos = result.m_82425_();
        onHitBlock(pos, m_9236_().m_8055_(pos), result.m_82450_());
    }

    protected void onHitBlock(BlockPos pos, BlockState state, Vec3 hitVec) {
        MinecraftForge.EVENT_BUS.post(new ProjectileHitEvent.HitBlock(this, pos, state, hitVec));
        m_9236_().m_5594_(null, pos, ModSounds.HIT, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    protected void onHitEntity(Entity target, Vec3 hitVec, boolean headshot) {
        MinecraftForge.EVENT_BUS.post(new ProjectileHitEvent.HitEntity(this, target, hitVec, headshot));
        target.m_6469_(ModDamageTypes.gunFire(this, m_19749_()), headshot ? damage * 1.5F : damage);
        m_9236_().m_5594_(null, BlockPos.m_274561_(hitVec.f_82479_, hitVec.f_82480_, hitVec.f_82481_), ModSounds.HIT, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    protected void onHitVehicle(VehicleEntity vehicle, Vec3 hitVec) {
        MinecraftForge.EVENT_BUS.post(new ProjectileHitEvent.HitEntity(this, vehicle, hitVec, false));
        vehicle.m_6469_(ModDamageTypes.gunFire(this, m_19749_()), damage);
        m_9236_().m_5594_(null, BlockPos.m_274561_(hitVec.f_82479_, hitVec.f_82480_, hitVec.f_82481_), ModSounds.INDICATION_VEHICLE, SoundSource.PLAYERS, 1.0F, 1.0F);
    }
}
