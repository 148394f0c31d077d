/*
 * Forge event subscribers connect the sound modules to the game. Reload registration adds the rule
 * and material listeners, server-side block and entity hits are passed on to
 * ProjectileSoundManager, and the end of each server tick calls its tick-end handler. Each
 * forwarding call catches any Throwable, reports it to ProjectileSoundDebug.onUnavailable and
 * swallows it.
 */
package LOL_141.sbw_addition.sound;

import com.atsuishio.superbwarfare.api.event.ProjectileHitEvent;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * 事件订阅 + tick 入口。命中与 tick 回调里包 try/catch：本模块的异常不得拖垮 SBW 本体。
 */
public final class ProjectileSoundEvents {

    /**
     * Only static handlers live here, so no instances are made.
     */
    private ProjectileSoundEvents() {}

    /** 数据包（重）加载：同时重载音效规则与材质映射 */
    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        // Both listeners are added on every reload, so rules and material mappings reload
        // together; the summary below runs in this handler, not inside either listener.
        event.addListener(ProjectileSoundRules.LISTENER);
        event.addListener(ProjectileSoundMaterials.LISTENER);
        // 播报状态汇总
        ProjectileSoundDebug.statusSummary();
    }

    @SubscribeEvent
    public static void onHitBlock(ProjectileHitEvent.HitBlock event) {
        Projectile projectile = event.getProjectile();
        // Only a ServerLevel passes the pattern check, so hits on any other level produce no
        // sound.
        if (projectile.m_9236_() instanceof ServerLevel level) {
            try {
                ProjectileSoundManager.onHitBlock(level, projectile, event.getPos(),
                        event.getState(), event.getHitVec());
            } catch (Throwable t) {
                ProjectileSoundDebug.onUnavailable("命中方块音效出错（已跳过这一次）", t);
            }
        }
    }

    @SubscribeEvent
    public static void onHitEntity(ProjectileHitEvent.HitEntity event) {
        Projectile projectile = event.getProjectile();
        if (projectile.m_9236_() instanceof ServerLevel level) {
            try {
                ProjectileSoundManager.onHitEntity(level, projectile, event.getTarget(),
                        event.getHitVec(), event.isHeadshot());
            } catch (Throwable t) {
                ProjectileSoundDebug.onUnavailable("命中实体音效出错（已跳过这一次）", t);
            }
        }
    }

    /** 服务端 tick 收尾 */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The START phase returns early, so serverTickEnd runs once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        try {
            ProjectileSoundManager.serverTickEnd(event.getServer());
        } catch (Throwable t) {
            ProjectileSoundDebug.onUnavailable("服务端收尾出错（已跳过这一次）", t);
        }
    }
}
