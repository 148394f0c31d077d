/*
 * Forwards projectile ticks and hit-sound playback to ProjectileSoundManager, letting it veto each
 * hit sound. tickProjectile hands each Entity to the manager. The first throwable there sets a
 * shared disabled flag, after which ticking and suppression both stop and every hit sound plays as
 * requested. The play methods take the level sound call's arguments plus the projectile as self,
 * ask suppress for their slot, and call the level's sound method only when it returns false.
 */
package LOL_141.sbw_addition.coremod;

import LOL_141.sbw_addition.sound.ProjectileSoundDebug;
import LOL_141.sbw_addition.sound.ProjectileSoundManager;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ProjectileSoundBridge {

    /**
     * Only the tick path sets this, and this class never clears it, so it holds for the rest of
     * the run.
     */
    private static volatile boolean disabled = false;

    private ProjectileSoundBridge() {
    }

    public static void tickProjectile(Object projectile) {
        if (disabled) {
            return;
        }
        try {
            // Non-Entity values are ignored without disabling anything.
            if (!(projectile instanceof Entity entity)) {
                return;
            }
            ProjectileSoundManager.tick(entity);
        } catch (Throwable t) {
            // Set before reporting, so even if reporting fails later calls return at once.
            disabled = true;
            ProjectileSoundDebug.onUnavailable(
                    "弹射物音效已停用（首次 tick 抛异常，本局不再尝试）", t);
        }
    }

    public static void playBlockHitSoundAtPos(Level level, Player player,
                                              BlockPos pos,
                                              SoundEvent sound,
                                              SoundSource category,
                                              float volume,
                                              float pitch,
                                              Object self) {
        // The block state at the hit position is passed so the manager can decide by the block
        // that was struck.
        if (suppress(self, level.m_8055_(pos), Slot.BLOCK)) {
            return;
        }
        level.m_5594_(player, pos, sound, category, volume, pitch);
    }

    public static void playBlockHitSoundAtXyz(Level level, Player player,
                                              double x, double y, double z,
                                              SoundEvent sound,
                                              SoundSource category,
                                              float volume,
                                              float pitch,
                                              Object self) {
        // The position is built from the double coordinates to read the block state, while the
        // sound itself still plays at the exact coordinates.
        if (suppress(self, level.m_8055_(BlockPos.m_274561_(x, y, z)), Slot.BLOCK)) {
            return;
        }
        level.m_6263_(player, x, y, z, sound, category, volume, pitch);
    }

    public static void playEntityHitSoundAtPos(Level level, Player player,
                                               BlockPos pos,
                                               SoundEvent sound,
                                               SoundSource category,
                                               float volume,
                                               float pitch,
                                               Object self) {
        // Entity and vehicle hits pass a null state; only the BLOCK slot reads it.
        if (suppress(self, null, Slot.ENTITY)) {
            return;
        }
        level.m_5594_(player, pos, sound, category, volume, pitch);
    }

    public static void playVehicleHitSoundAtPos(Level level, Player player,
                                                BlockPos pos,
                                                SoundEvent sound,
                                                SoundSource category,
                                                float volume,
                                                float pitch,
                                                Object self) {
        if (suppress(self, null, Slot.VEHICLE)) {
            return;
        }
        level.m_5594_(player, pos, sound, category, volume, pitch);
    }

    /**
     * Selects which ProjectileSoundManager check suppress runs.
     */
    private enum Slot {
        BLOCK,

        ENTITY,

        VEHICLE
    }

    /**
     * True means skip the sound. A disabled bridge or a non-Entity self never suppresses.
     */
    private static boolean suppress(Object self, BlockState state, Slot slot) {
        if (disabled || !(self instanceof Entity projectile)) {
            return false;
        }
        try {
            return switch (slot) {
                case BLOCK -> ProjectileSoundManager.suppressSbwBlockHitSound(projectile, state);
                case ENTITY -> ProjectileSoundManager.suppressSbwEntityHitSound(projectile);
                case VEHICLE -> ProjectileSoundManager.suppressSbwVehicleHitSound(projectile);
            };
        } catch (Throwable t) {
            ProjectileSoundDebug.onUnavailable(
                    "命中音判定出错（这一次按不拦处理）", t);
            return false;
        }
    }
}
