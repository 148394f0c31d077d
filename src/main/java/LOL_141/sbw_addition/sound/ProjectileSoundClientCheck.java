/*
 * Checks once, on the client, that each of the module's sound ids resolves to a sound event, that
 * one sound can be picked from it, and that its audio resource exists. On the end phase of each
 * client tick it waits until a vanilla probe sound resolves, then sets the static done flag and
 * runs the check, so it runs at most once. Problems are gathered with a reason per id and logged
 * as one warning; if there are none, one info line is logged instead. When the projectile-sound
 * debug category is enabled, it then feeds synthetic PlaySoundEvents to SbwVehicleHitSoundFilter
 * and logs whether each one was muted as expected.
 */
package LOL_141.sbw_addition.sound;

import LOL_141.sbw_addition.client.ClientFeatures;
import LOL_141.sbw_addition.client.event.SbwVehicleHitSoundFilter;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端自检：声音系统就绪后检查本模块的音效 id 能否被客户端解析到音源文件，用于判定
 * 「jar 版本是否够新、sounds.json 是否生效」。只执行一次。
 *
 * <p>注意：本自检只验证「音效 id → 音源文件是否存在 → 客户端能否解析」，不验证「服务端有没有选中规则并发包」——
 * 那部分请查服务端日志（{@link ProjectileSoundDebug}）。
 */
@Mod.EventBusSubscriber(modid = "sbw_addition", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class ProjectileSoundClientCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger("sbw_addition.ProjectileSoundClient");
    private static final String PREFIX = "[弹射物音效][客户端自检] ";

    /** 本模块所有音效 id，要和 {@code sounds.json} 里的 key 完全一致。 */
    private static final String[] OUR_SOUND_IDS = {
            "sbw_addition:projectile.whizz.near",
            "sbw_addition:projectile.whizz.mid",
            "sbw_addition:projectile.whizz.far",
            "sbw_addition:projectile.whizz.cannon_shell",
            "sbw_addition:projectile.hit.metal",
            "sbw_addition:projectile.hit.stone",
            "sbw_addition:projectile.hit.wood",
            "sbw_addition:projectile.hit.sand",
            "sbw_addition:projectile.hit.ice",
            "sbw_addition:projectile.hit.cannon_shell",
            "sbw_addition:projectile.hit.small_cannon_shell"
    };

    /** 自检探针：一个原版音效（用来判断「声音系统是否已经就绪」）。 */
    private static final ResourceLocation PROBE = ResourceLocation.m_135820_("minecraft:block.stone.break");

    /**
     * Set to true as soon as the probe resolves, before any checking, and never reset. An
     * exception later in that tick still stops the check from running again.
     */
    private static boolean done = false;

    private ProjectileSoundClientCheck() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // 只跑一次
        if (done || event.phase != TickEvent.Phase.END) {
            // Returning on the START phase keeps the check from running twice in one tick.
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        // 声音系统是否已经就绪：拿原版音效试一次，拿得到才说明音效列表已构建
        if (minecraft.m_91106_() == null || minecraft.m_91106_().m_120384_(PROBE) == null) {
            // Returns without setting done, so readiness is tested again on the next tick until
            // the vanilla probe resolves.
            return;
        }
        done = true;
        try {
            List<String> broken = new ArrayList<>();
            // 逐个校验：音效 id → WeighedSoundEvents(声明) → Sound(选中的一份声明) → 对应音源文件是否在资源系统里真的存在
            for (String soundId : OUR_SOUND_IDS) {
                // An id that parses to null is recorded as illegal, and the loop moves on to the
                // next id.
                ResourceLocation id = ResourceLocation.m_135820_(soundId);
                if (id == null) {
                    broken.add(soundId + "（id 非法）");
                    continue;
                }
                WeighedSoundEvents weighed = minecraft.m_91106_().m_120384_(id);
                if (weighed == null) {
                    broken.add(soundId + "（sounds.json 里没有这个事件）");
                    continue;
                }
                // Picks one sound with a new random source. For an event with several sounds, only
                // the one picked on this run has its file checked.
                Sound sound = weighed.m_213718_(RandomSource.m_216327_());
                if (sound == null) {
                    broken.add(soundId + "（事件里没有可用音源）");
                    continue;
                }
                ResourceLocation file = sound.m_119790_();
                // A null location and a missing resource both end up here. In the null case the
                // message prints "null" where the file would be.
                if (file == null || minecraft.m_91098_().m_213713_(file).isEmpty()) {
                    broken.add(soundId + "（音源文件不存在：" + file
                            + "；sounds.json 里 \"name\" 必须写全命名空间，如 \"sbw_addition:projectile/hit/metal1\"）");
                }
            }
            if (broken.isEmpty()) {
                // Also reports the current state of the SBW vehicle-hit mute toggle, so the log
                // shows it next to the result.
                LOGGER.info("{}客户端已解析本模组全部 {} 个音效 id 且音源文件都存在（客户端侧没问题，若游戏内听不到请查服务端日志里的规则选中/命中音记录）；SBW 载具命中音屏蔽（Shift+O → 客户端功能）= {}",
                        PREFIX, OUR_SOUND_IDS.length, ClientFeatures.muteSbwVehicleHitSound() ? "开" : "关");
            } else {
                LOGGER.warn("{}客户端有 {} 个音效有问题：{}。多半是 ① 跑的 jar 不是最新构建，或 ② 有资源包覆盖/屏蔽了 assets/sbw_addition/sounds.json，或 ③ sounds.json 的 name 少了命名空间",
                        PREFIX, broken.size(), broken);
            }
            // 排查用：用假事件试一遍 SBW 命中音过滤器（仅在本子系统调试日志开启时）
            if (ProjectileSoundDebug.enabled()) {
                // Runs only after the resolution check has been logged, and only when the
                // ProjectileSound debug category is on.
                runVehicleHitFilterSelfTest();
            }
        } catch (Throwable t) {
            // Catching Throwable keeps any failure inside the tick handler. Because done is
            // already true, the check is not retried.
            LOGGER.warn("{}自检出错（忽略）", PREFIX, t);
        }
    }

    /**
     * 排查用自检：对几个有代表性的事件 id 构造一个带 {@link net.minecraft.client.resources.sounds.SimpleSoundInstance} 的
     * {@link PlaySoundEvent}，直接调用 {@link SbwVehicleHitSoundFilter#onPlaySound}，并检查 result（sound 是否被置 null）。
     *
     * <ul>
     *   <li>{@code superbwarfare:indication_vehicle}（实例 source=PLAYERS）→ 开启时应 MUTED；</li>
     *   <li>{@code superbwarfare:hit}（source=BLOCKS）→ 应 PLAYED；</li>
     *   <li>{@code superbwarfare:hit}（source=PLAYERS）→ 应 PLAYED；</li>
     *   <li>{@code minecraft:...}（普通原版音）→ 应 PLAYED。</li>
     * </ul>
     *
     * 每条会同时打印「事件自带 name」与「实例 resource location」，用于确认两者是不是同一个 id。
     */
    private static void runVehicleHitFilterSelfTest() {
        try {
            // Only the first probe's expected result follows the toggle; the other three always
            // expect PLAYED. For example, with the toggle off, indication_vehicle is expected to
            // play.
            boolean toggle = ClientFeatures.muteSbwVehicleHitSound();
            StringBuilder sb = new StringBuilder("过滤器自测（开关 = ").append(toggle ? "开" : "关").append("）：");
            sb.append(probeFilter("superbwarfare:indication_vehicle", SoundSource.PLAYERS, toggle));
            sb.append(probeFilter("superbwarfare:hit", SoundSource.BLOCKS, false));
            sb.append(probeFilter("superbwarfare:hit", SoundSource.PLAYERS, false));
            sb.append(probeFilter("minecraft:block.stone.break", SoundSource.BLOCKS, false));
            // All four probe results are joined into a single info line instead of one line per
            // probe.
            LOGGER.info("{}{}", PREFIX, sb);
        } catch (Throwable t) {
            // Errors here are logged and ignored, so they do not reach the caller's own handler.
            LOGGER.warn("{}过滤器自测出错（忽略）", PREFIX, t);
        }
    }

    /** 构造一帧假事件喂给过滤器，返回「这一条」的自测描述。{@code expectMuted} 用于打印对错。 */
    private static String probeFilter(String soundId, SoundSource source, boolean expectMuted) {
        try {
            ResourceLocation loc = ResourceLocation.m_135820_(soundId);
            // Attenuation.NONE 避免依赖距离；m_7904_() 拿实例的 resource location
            SimpleSoundInstance instance = new SimpleSoundInstance(loc, source, 1.0F, 1.0F,
                    RandomSource.m_216327_(), false, 0, SoundInstance.Attenuation.NONE, 0.0, 64.0, 0.0, false);
            // The event gets null as its first argument and is passed straight to onPlaySound
            // rather than posted on the event bus, so no other listener sees it.
            PlaySoundEvent event = new PlaySoundEvent(null, instance);
            // 事件自带 name，应与实例 loc 一致
            String eventName = String.valueOf(event.getName());
            String instLoc = String.valueOf(instance.m_7904_());
            SbwVehicleHitSoundFilter.onPlaySound(event);
            // The filter mutes a sound by leaving the event's sound null.
            boolean muted = event.getSound() == null;
            // Example: if expectMuted is true but the sound is kept, muted is false and the
            // verdict becomes "MISMATCH(expect MUTED)".
            String verdict = (muted == expectMuted) ? "OK" : "MISMATCH(expect " + (expectMuted ? "MUTED" : "PLAYED") + ")";
            return " {" + soundId + " src=" + source.name() + " event.name=" + eventName + " inst.loc=" + instLoc + " -> " + (muted ? "MUTED" : "PLAYED") + " " + verdict + "}";
        } catch (Throwable t) {
            // A failure in one probe turns into that probe's text, so the other probes still run
            // and log.
            return " {" + soundId + " selftest-error: " + t + "}";
        }
    }
}
