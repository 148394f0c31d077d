/*
 * Throttled logging for the projectile-sound subsystem. Every keyed message goes through allowed,
 * which drops it if the same key was logged less than 2 seconds ago, or if 20 messages have
 * already passed in the current one-second window. The named log methods build a key from the
 * rule, slot, block or sound id and pass a Supplier, so the text is built only for messages that
 * are actually logged. The throttle state is static and shared across threads through a
 * ConcurrentHashMap and atomics. The load-result, unavailable and status methods skip throttling
 * and write to the logger directly.
 */
package LOL_141.sbw_addition.sound;

import LOL_141.sbw_addition.debug.DebugLog;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 弹射物音效专属调试日志系统：前缀「[弹射物音效]」，只服务本子系统，不与其它模块混用。
 * 本子系统调试日志是否生效由 {@link DebugLog} 的分类开关决定（见 {@link #enabled()}）。
 *
 * <p>节流：同一 key 2 秒内只出一条，全局每秒不超过 20 条，防止日志打爆。
 */
public final class ProjectileSoundDebug {
    public static final Logger LOGGER = LoggerFactory.getLogger("sbw_addition.ProjectileSound");
    private static final String PREFIX = "[弹射物音效] ";
    /**
     * Per-key cooldown, compared against wall-clock milliseconds.
     */
    private static final long KEY_COOLDOWN_MS = 2000L;
    /** 全局每秒最多输出几条节流日志。 */
    private static final int BUDGET_PER_SECOND = 20;

    /**
     * Maps each key to the time its last message was logged. Entries older than the cooldown are
     * removed when a new budget window opens.
     */
    private static final Map<String, Long> LAST_LOG = new ConcurrentHashMap<>();
    /**
     * Number of messages admitted so far in the current one-second window.
     */
    private static final AtomicInteger BUDGET = new AtomicInteger();
    /**
     * Start time of the current budget window, in milliseconds.
     */
    private static final AtomicLong BUDGET_WINDOW = new AtomicLong();
    /**
     * Counts messages dropped by either limit.
     */
    private static final AtomicLong SUPPRESSED = new AtomicLong();

    private ProjectileSoundDebug() {
    }

    /** 本子系统调试日志是否生效（由 DebugLog 的「ProjectileSound」分类决定）。 */
    public static boolean enabled() {
        return DebugLog.enabledFor("ProjectileSound");
    }

    /**
     * Example: key "hit:r:block" logs at t=1000. A call at t=2500 is dropped (1500 < 2000), while
     * a call at t=3000 passes if the window still has budget. A message dropped by the cooldown
     * does not use up any budget.
     */
    private static boolean allowed(String key) {
        long now = System.currentTimeMillis();
        Long last = LAST_LOG.get(key);
        if (last != null && now - last < KEY_COOLDOWN_MS) {
            SUPPRESSED.incrementAndGet();
            return false;
        }
        long window = BUDGET_WINDOW.get();
        // BUDGET_WINDOW starts at 0, so the first call always opens a new window. The
        // compareAndSet lets only one thread reset a given window, which also drops the keys
        // whose cooldown is over.
        if (now - window >= 1000L && BUDGET_WINDOW.compareAndSet(window, now)) {
            BUDGET.set(0);
            // Pruning here, when the window opens, keeps LAST_LOG from growing with keys that are
            // no longer on cooldown.
            LAST_LOG.values().removeIf(logged -> now - logged >= KEY_COOLDOWN_MS);
        }
        // The counter rises even for rejected calls, so the 21st and later calls in a window are
        // all dropped until the next reset.
        if (BUDGET.incrementAndGet() > BUDGET_PER_SECOND) {
            SUPPRESSED.incrementAndGet();
            return false;
        }
        // Only logged messages start a cooldown, so a key dropped for lack of budget can pass on
        // its next call.
        LAST_LOG.put(key, now);
        return true;
    }

    /** 受日志级别与节流约束的调试日志。 */
    public static void log(String key, String message) {
        // INFO is checked first, so while INFO is off no cooldown is started and no budget is
        // used.
        if (!LOGGER.isInfoEnabled() || !allowed(key)) {
            return;
        }
        LOGGER.info("{}{}", PREFIX, message);
    }

    /**
     * 同上，但内容用 Supplier——日志级别不足或被节流时，连「拼装内容」这步都不执行。
     */
    public static void log(String key, Supplier<String> message) {
        // The Supplier is called only after both checks pass.
        if (!LOGGER.isInfoEnabled() || !allowed(key)) {
            return;
        }
        LOGGER.info("{}{}", PREFIX, message.get());
    }

    // ===== 语义化调试方法（节流按 key） =====

    /** 没有规则匹配该弹射物（它不会发任何自定义音效）。 */
    public static void logNoRule(ProjectileSoundTarget.Ctx ctx) {
        // Entity id and source are both in the key, so each pair has its own cooldown.
        log("norule:" + ctx.entityId + ":" + ctx.source,
                () -> "没有规则匹配（该弹射物不会发任何自定义音效）：" + ctx.describe());
    }

    /** 某个槽位没开，跳过。 */
    public static void logSlotOff(ProjectileSoundRule rule, String slot) {
        log("slotooff:" + rule.id + ":" + slot,
                () -> "规则 " + rule.id + " 的槽位 " + slot + " 未启用，跳过");
    }

    /** 擦身声触发：记录播给了谁、离多远。 */
    public static void logWhizz(ProjectileSoundRule rule, ProjectileSoundEntry entry, String player, double distance) {
        // The key holds only the rule id, so whizz messages for different players under one rule
        // share one 2-second cooldown.
        log("whizz:" + rule.id, () -> "擦身声 " + entry + " → " + player
                + "（最近距离 " + String.format(Locale.ROOT, "%.2f", distance) + " 格）");
    }

    /** 命中音发送：记录命中哪个槽位、用的哪个音效。 */
    public static void logHit(ProjectileSoundRule rule, String kind, ProjectileSoundEntry entry, String extra) {
        // Throttled per rule and hit kind; the extra text is added only when it is non-empty.
        log("hit:" + rule.id + ":" + kind,
                () -> "命中音 " + kind + " " + entry + (extra == null || extra.isEmpty() ? "" : " | " + extra));
    }

    /** SBW 载具命中音被拦截（仅本端）——记录被拦的事件 id，方便核对是不是它。 */
    public static void logMutedSbwVehicleHitSound(String soundId) {
        // Keyed by sound id, so each muted SBW sound is reported at most once every 2 seconds.
        log("mute-vehicle-hit:" + soundId,
                () -> "已静音 SBW 自带的载具命中音 " + soundId + "（仅本端；可在 Shift+O → 客户端功能 → 「屏蔽 SBW 的载具命中音」里关掉这个屏蔽）");
    }

    /** SBW 载具命中音未被拦截，记录原因。 */
    public static void logSbwVehicleHitSoundKept(String soundId, String reason) {
        log("keep-vehicle-hit:" + soundId,
                () -> "SBW 的载具命中音 " + soundId + " 未拦截（" + reason + "）");
    }

    /** 排查用：记录客户端收到的 SBW 音效及其音源类别。节流按 key，不会刷屏。 */
    public static void logSeenSbwSound(String soundId, String source) {
        log("seen-sbw:" + soundId, () -> "（排查用）客户端收到 SBW 音效 " + soundId + "，音源类别 = " + source);
    }

    /** 服务端广播：发送给了多少名玩家（发送数 / 总数）。 */
    public static void logBroadcast(ProjectileSoundEntry entry, int sent, int online, Vec3 from) {
        // Keyed by sound, and the hit point is printed with one decimal place per axis.
        log("broadcast:" + entry.sound, () -> "广播 " + entry + " → 发送给 " + sent + "/" + online
                + " 名玩家（可听半径 " + ProjectileSoundManager.AUDIBLE_RADIUS_BLOCKS
                + " 格；命中点 " + String.format(Locale.ROOT, "%.1f, %.1f, %.1f", from.f_82479_, from.f_82480_, from.f_82481_) + "）");
    }

    /** 按材质播命中音时找不到材质（给出方块 id 与对照表入口，让人直接补表）。 */
    public static void logNoMaterial(ProjectileSoundRule rule, ResourceLocation blockId) {
        // Keyed by block id alone, so the same block missing a material under different rules
        // shares one cooldown.
        log("nomaterial:" + blockId,
                () -> "规则 " + rule.id + " 要按材质播命中音，但方块 " + blockId + " 没有匹配任何材质（可在 projectile_materials 里补）");
    }

    /** 某个命中槽位拦截了 SBW 自带的音效（记录我们播了哪条自定义音效）。 */
    public static void logSuppressedSbw(ProjectileSoundRule rule, String slot, ProjectileSoundEntry ours) {
        // Throttled per rule and slot, like the matching kept-SBW message.
        log("suppress:" + rule.id + ":" + slot,
                () -> "已拦住 SBW 自带的命中音（" + slot + "）← 规则 " + rule.id + "，我们改播 " + ours);
    }

    /**
     * 某命中槽位「保留」了 SBW 自带的命中音：记录槽位与该槽生效的 mode。
     */
    public static void logKeptSbw(ProjectileSoundRule rule, String slot) {
        // "hit.vehicle" reports the vehicle slot's mode, any other name but "hit.block" the hitEntity mode.
        log("keep:" + rule.id + ":" + slot,
                () -> "保留 SBW 自带的命中音（" + slot + "，该槽位 mode = "
                        + (slot.equals("hit.block") ? rule.hitBlock.mode : rule.entitySlotFor(slot.equals("hit.vehicle")).mode) + "）← 规则 " + rule.id);
    }

    /**
     * 规则加载结果。INFO 级别开启时打印解析出的规则列表（每个槽位生效的 mode）；
     * 告警与错误总是打印。
     */
    static void onRulesLoaded(List<ProjectileSoundRule> rules, ProjectileSoundJson.Warnings warnings,
                              List<String> errors) {
        // An empty rule list is warned about even when INFO is off.
        if (rules.isEmpty()) {
            LOGGER.warn("{}没有加载到任何规则（目录 data/<任意命名空间>/{}）。确认数据包已生效，或本模组资源是否被覆盖",
                    PREFIX, ProjectileSoundRules.DIRECTORY);
        } else if (LOGGER.isInfoEnabled()) {
            LOGGER.info("{}已加载 {} 条规则：", PREFIX, rules.size());
            for (ProjectileSoundRule r : rules) {
                // A null hitVehicle is shown as inheriting hit.entity instead of a mode.
                LOGGER.info("{}  - {} | 呼啸 {} 档 | loop {} | hit.block [{}] | hit.entity [{}] | hit.vehicle [{}] | hit.kill [{}]",
                        PREFIX, r.describe(), r.whizz.size(), r.loop == null ? "无" : r.loop.sound,
                        r.hitBlock.mode, r.hitEntity.mode,
                        r.hitVehicle != null ? r.hitVehicle.mode : "继承 hit.entity",
                        r.hitKill.mode);
            }
        }
        // Warnings and their total are logged whatever the INFO level.
        warnings.messages().forEach(w -> LOGGER.warn("{}{}", PREFIX, w));
        if (warnings.count() > 0) {
            LOGGER.warn("{}规则解析共有 {} 条告警（上面已列出）", PREFIX, warnings.count());
        }
        // Each parse error is logged on its own ERROR line.
        errors.forEach(e -> LOGGER.error("{}规则解析失败：{}", PREFIX, e));
    }

    /** 材质表加载结果。INFO 级别开启时一并打印解析出的材质列表。 */
    static void onMaterialsLoaded(Map<String, ProjectileSoundMaterials.Material> materials,
                                  ProjectileSoundJson.Warnings warnings, String fallback) {
        // Only the material list depends on INFO; the warnings below are always logged.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("{}已加载 {} 种方块材质（兜底 = {}）：{}", PREFIX, materials.size(), fallback, materials.keySet());
        }
        warnings.messages().forEach(w -> LOGGER.warn("{}{}", PREFIX, w));
        if (warnings.count() > 0) {
            LOGGER.warn("{}材质表解析共有 {} 条告警（上面已列出）", PREFIX, warnings.count());
        }
    }

    /** 功能不可用时的降级原因。 */
    public static void onUnavailable(String feature, Throwable error) {
        // The error has no placeholder of its own, so SLF4J treats it as the throwable and logs
        // its stack trace.
        LOGGER.warn("{}功能不可用：{}", PREFIX, feature, error);
    }

    /** 打印一行当前状态（两个开关都可见，便于排查「为什么没生效/没日志」）。 */
    public static void statusSummary() {
        // The status line is built only when INFO is enabled.
        if (!LOGGER.isInfoEnabled()) {
            return;
        }
        // When the global debug switch is on, the category column shows that it is ignored instead
        // of pointing to the config.
        LOGGER.info("{}状态：弹射物音效总开关 projectileSounds = {}，本子系统调试日志 = {}（总开关 {} / 分类 {}）"
                        + "（config/sbw_addition-common.toml、Shift+O → 客户端功能）",
                PREFIX,
                ProjectileSoundManager.enabled() ? "开" : "关",
                enabled() ? "开" : "关",
                DebugLog.allEnabled() ? "开" : "关",
                DebugLog.allEnabled() ? "（忽略）" : "(见配置)");
    }
}
