// Stand-in for Superb Warfare's ProjectileHitEvent: posted server-side when an SBW projectile hits, before its own hit sound.
package com.atsuishio.superbwarfare.api.event;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Event;

public class ProjectileHitEvent extends Event {
    private final Projectile projectile;
    private final Vec3 hitVec;

    protected ProjectileHitEvent(Projectile projectile, Vec3 hitVec) {
        this.projectile = projectile;
        this.hitVec = hitVec;
    }

    public Projectile getProjectile() { return projectile; }
    public Vec3 getHitVec() { return hitVec; }

    public static class HitBlock extends ProjectileHitEvent {
        private final BlockPos pos;
        private final BlockState state;

        public HitBlock(Projectile projectile, BlockPos pos, BlockState state, Vec3 hitVec) {
            super(projectile, hitVec);
            this.pos = pos;
            this.state = state;
        }

        public BlockPos getPos() { return pos; }
        public BlockState getState() { return state; }
    }

    public static class HitEntity extends ProjectileHitEvent {
        private final Entity target;
        private final boolean headshot;

        public HitEntity(Projectile projectile, Entity target, Vec3 hitVec, boolean headshot) {
            super(projectile, hitVec);
            this.target = target;
            this.headshot = headshot;
        }

        public Entity getTarget() { return target; }
        public boolean isHeadshot() { return headshot; }
    }
}
