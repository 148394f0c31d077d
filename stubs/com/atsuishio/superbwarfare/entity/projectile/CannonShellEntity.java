// Stand-in for Superb Warfare's CannonShellEntity: a heavy shell that explodes (CustomExplosion) where it hits a block.
package com.atsuishio.superbwarfare.entity.projectile;

import com.atsuishio.superbwarfare.api.event.ProjectileHitEvent;
import com.atsuishio.superbwarfare.init.ModSounds;
import com.atsuishio.superbwarfare.tools.CustomExplosion;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;

public class CannonShellEntity extends ProjectileEntity {
    public float explosionRadius = 3.0F;
    public float explosionDamage = 20.0F;

    public CannonShellEntity(EntityType<? extends CannonShellEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void onHitBlock(BlockPos pos, BlockState state, Vec3 hitVec) {
        MinecraftForge.EVENT_BUS.post(new ProjectileHitEvent.HitBlock(this, pos, state, hitVec));
        m_9236_().m_6263_(null, hitVec.f_82479_, hitVec.f_82480_, hitVec.f_82481_, ModSounds.HIT, SoundSource.BLOCKS, 3.0F, 1.0F);
        new CustomExplosion(m_9236_(), this, m_19749_(), hitVec.f_82479_, hitVec.f_82480_, hitVec.f_82481_, explosionRadius, explosionDamage).explode();
    }
}
