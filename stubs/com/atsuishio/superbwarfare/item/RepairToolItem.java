// Stand-in for Superb Warfare's RepairToolItem: a held tool whose use ray-casts the aimed vehicle's OBBs and heals that vehicle.
package com.atsuishio.superbwarfare.item;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.OBB;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Vector3d;

public class RepairToolItem extends Item {
    public static final double REACH = 5.0;
    public static final float REPAIR_AMOUNT = 10.0F;

    public RepairToolItem() {
        super(new Item.Properties().m_41487_(1));
    }

    /** One use: finds the vehicle box under the player's aim within REACH, records its part on the player, heals the vehicle. */
    public boolean repairVehicle(Level level, Player player) {
        if (level.m_5776_()) return false;
        Vec3 eye = player.m_146892_(), end = eye.m_82549_(player.m_20154_().m_82490_(REACH));
        Vector3d from = new Vector3d(eye.f_82479_, eye.f_82480_, eye.f_82481_), to = new Vector3d(end.f_82479_, end.f_82480_, end.f_82481_);
        VehicleEntity vehicle = null;
        OBB.Part part = null;
        double best = Double.MAX_VALUE;
        for (VehicleEntity v : level.m_6443_(VehicleEntity.class, new AABB(eye, end).m_82400_(8.0), e -> e.m_6084_())) {
            int i = OBB.firstHit(v.getOBBs(), from, to);
            if (i < 0) continue;
            double d = v.getOBBs().get(i).clip(from, to).orElseThrow().distanceSquared(from);
            if (d < best) {
                best = d;
                vehicle = v;
                part = v.getOBBs().get(i).part;
            }
        }
        if (vehicle == null) return false;
        player.sbw$currentHitPart = part;
        vehicle.heal(REPAIR_AMOUNT);
        return true;
    }
}
