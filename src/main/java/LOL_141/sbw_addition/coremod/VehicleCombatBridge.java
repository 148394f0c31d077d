/*
 * Static entry points take a vehicle object and either return an adjusted number or change the
 * vehicle by calling its getters and setters reflectively by name. Every feature first passes a
 * master switch (a game rule when a server exists, otherwise a debug config flag), then its own
 * config flag. Method lookups are cached per concrete class. A failed lookup is remembered and
 * logged once, and after that the call acts as a no-op or returns the original value.
 * capturePartHealth must run before restorePartHealth on the same thread, because they share a
 * thread-local snapshot. engineHead and engineTail form a similar pair, and track vehicles are
 * routed to their own head and tail logic.
 */
package LOL_141.sbw_addition.coremod;

import LOL_141.sbw_addition.VehicleCombatConfig;
import LOL_141.sbw_addition.compat.DevDebugConfig;
import LOL_141.sbw_addition.init.ModGameRules;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VehicleCombat 的改造目标，全部用反射调 SBW 方法（不引用 SBW 类型名）。
 *
 * <p><b>fail-safe：</b>反射/取值失败只记一次日志并原样放行（等同原生行为），不向调用方抛异常。</p>
 *
 * <p><b>开关来源：</b>开关与参数一律从 {@link VehicleCombatConfig} 读；
 * 配置不可用时回落到代码中给出的默认值。</p>
 */
public final class VehicleCombatBridge {

    /**
     * Only warnOnce writes to this logger, so each distinct failure key produces at most one
     * warning.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("sbw_addition.VehicleCombat");

    /**
     * Kinds are matched with equals. Any other string, including null, is treated as unclassified,
     * and lockAllowed rejects it.
     */
    public static final String KIND_TRACK = "TRACK";
    public static final String KIND_WHEEL = "WHEEL";
    public static final String KIND_SHIP = "SHIP";
    public static final String KIND_HELICOPTER = "HELICOPTER";

    // ---------- 反射常量（仅方法名，无类型名）----------
    private static final String[] PART_HEALTH_GETTERS = {
            "getTurretHealth", "getLeftWheelHealth", "getRightWheelHealth", "getMainEngineHealth", "getSubEngineHealth"
    };
    /**
     * Index-aligned with PART_HEALTH_GETTERS and PART_MAX_GETTERS: the snapshot loop and the
     * repair loop use index i for the same part in all three arrays. Reordering only one array
     * would write a value into the wrong part.
     */
    private static final String[] PART_HEALTH_SETTERS = {
            "setTurretHealth", "setLeftWheelHealth", "setRightWheelHealth", "setMainEngineHealth", "setSubEngineHealth"
    };
    private static final String[] PART_MAX_GETTERS = {
            "getTurretMaxHealth", "getLeftWheelMaxHealth", "getRightWheelMaxHealth", "getMainEngineMaxHealth", "getSubEngineMaxHealth"
    };

    // ---------- 反射方法缓存（按 类名#方法名(参数) 键）----------
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    /**
     * Holds the keys whose lookup failed. It is checked after the cache, so each missing method is
     * looked up only once.
     */
    private static final Set<String> BROKEN = ConcurrentHashMap.newKeySet();
    /**
     * Set.add returns false for a key that is already present, which is how warnOnce suppresses
     * repeated warnings.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    // capturePartHealth 与 restorePartHealth 成对用同一快照
    private static final ThreadLocal<float[]> PART_SNAPSHOT = new ThreadLocal<>();

    private VehicleCombatBridge() {
    }

    // ==========================================================
    // 配置读取（fail-safe 入口）
    // ==========================================================

    /** 读布尔开关；读取失败回落 {@code fallback}。 */
    private static boolean cfgB(ForgeConfigSpec.BooleanValue value, boolean fallback) {
        // Catches any Throwable from get(), so an unreadable config value yields the fallback
        // instead of propagating.
        try {
            return value.get();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /** 读数值；读取失败回落 {@code fallback}。 */
    private static float cfgF(ForgeConfigSpec.DoubleValue value, float fallback) {
        try {
            // The config stores a double; it is narrowed to float here.
            return value.get().floatValue();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * <b>总开关：</b>每条战损机制都必须先过这道。
     * <ol>
     *   <li>有服务器时读游戏规则 {@link ModGameRules#isVehicleCombatEnabled(MinecraftServer)}。</li>
     *   <li>无服务器时回落配置 {@link DevDebugConfig#isVehicleCombatEnabled()}；取数失败再回落 false。</li>
     * </ol>
     */
    private static boolean masterEnabled() {
        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            // When a server exists, the game rule alone decides, and a false rule is returned as
            // is. DevDebugConfig is consulted only when there is no server or getting it throws.
            if (server != null) {
                return ModGameRules.isVehicleCombatEnabled(server);
            }
        } catch (Throwable ignored) {
            // 取服务器失败 → 走配置兜底
        }
        // 无服务器，回落配置
        try {
            return DevDebugConfig.isVehicleCombatEnabled();
        } catch (Throwable t) {
            return false; // 取数全失败 → 最保守 false
        }
    }

    /** 子开关判据 = 总开关 AND 该项配置开关。 */
    private static boolean gate(ForgeConfigSpec.BooleanValue value, boolean fallback) {
        // Short-circuits: when the master switch is off, the feature flag is never read and the
        // result is false.
        return masterEnabled() && cfgB(value, fallback);
    }

    // ==========================================================
    // 车体被动自修复归零
    // ==========================================================
    public static float bodyRepairAmount(float original) {
        // The fallback of true means that if the flag cannot be read but the master switch is on,
        // regeneration is still zeroed.
        return gate(VehicleCombatConfig.DISABLE_PASSIVE_REGEN, true) ? 0.0F : original;
    }

    // ==========================================================
    // 部位被动回血：capture 快照各部位血量，restore 写回快照，抵消期间的回血。
    // 取不到的部位记为 NaN，恢复时跳过。
    // ==========================================================
    public static void capturePartHealth(Object vehicle) {
        try {
            // Clearing here makes a later restore find null and do nothing, instead of writing
            // back a stale snapshot from an earlier capture.
            if (vehicle == null || !gate(VehicleCombatConfig.DISABLE_PASSIVE_REGEN, true)) {
                PART_SNAPSHOT.remove();
                return;
            }
            float[] snapshot = new float[PART_HEALTH_GETTERS.length];
            for (int i = 0; i < PART_HEALTH_GETTERS.length; i++) {
                Float value = getFloat(vehicle, PART_HEALTH_GETTERS[i]);
                // NaN marks an unreadable part. A getter that itself returns NaN is therefore also
                // skipped on restore.
                snapshot[i] = value == null ? Float.NaN : value;
            }
            PART_SNAPSHOT.set(snapshot);
        } catch (Throwable t) {
            PART_SNAPSHOT.remove();
        }
    }

    public static void restorePartHealth(Object vehicle) {
        try {
            float[] snapshot = PART_SNAPSHOT.get();
            // Removed before use, so a snapshot is applied at most once. A second restore without
            // a new capture does nothing.
            PART_SNAPSHOT.remove();
            if (vehicle == null || snapshot == null) {
                return;
            }
            for (int i = 0; i < snapshot.length; i++) {
                if (!Float.isNaN(snapshot[i])) {
                    setFloat(vehicle, PART_HEALTH_SETTERS[i], snapshot[i]);
                }
            }
        } catch (Throwable t) {
            PART_SNAPSHOT.remove();
        }
    }

    // ==========================================================
    // 炮塔损伤：转速系数改为配置值（默认 0.05）。
    // ==========================================================
    public static float turretDamagedSpeedFactor(float original) {
        if (!gate(VehicleCombatConfig.ENABLE_TURRET_DAMAGED_PENALTY, true)) {
            return original;
        }
        // Replaces the original factor outright. For example, an original of 0.5 with the gate on
        // returns the configured value, 0.05 by default.
        return cfgF(VehicleCombatConfig.TURRET_DAMAGED_SPEED_FACTOR, 0.05F);
    }

    // ==========================================================
    // 引擎锁：主引擎损坏 → 入口锁输入、出口清零水平速度；履带载具另走 trackHead/trackTail
    // ==========================================================

    /** 锁入口。 */
    public static void engineHead(Object vehicle, String kind) {
        try {
            if (vehicle == null) {
                return;
            }
            // Track vehicles skip lockAllowed here. trackHead checks the master switch itself and
            // calls lockAllowed only for the full lock, so single-track handling does not depend
            // on LOCK_ON_ENGINE_DESTROYED.
            if (KIND_TRACK.equals(kind)) {
                trackHead(vehicle);
                return;
            }
            if (!lockAllowed(vehicle, kind)) {
                return;
            }
            // 仅主引擎损坏时锁输入
            if (bool(vehicle, "getMainEngineDamaged")) {
                lockInputs(vehicle);
            }
        } catch (Throwable t) {
            warnOnce("engineHead:" + t.getClass().getName(), "引擎入口逻辑失败", t);
        }
    }

    /** 锁出口。 */
    public static void engineTail(Object vehicle, String kind) {
        try {
            if (vehicle == null) {
                return;
            }
            if (KIND_TRACK.equals(kind)) {
                trackTail(vehicle);
                return;
            }
            if (!lockAllowed(vehicle, kind)) {
                return;
            }
            // The exit hook only clears horizontal motion. Input clearing happened in engineHead.
            if (bool(vehicle, "getMainEngineDamaged")) {
                lockHorizontal(vehicle);
            }
        } catch (Throwable t) {
            warnOnce("engineTail:" + t.getClass().getName(), "引擎出口逻辑失败", t);
        }
    }

    /** LOCK_ON_ENGINE_DESTROYED 关则不锁；开则再看对应载具类型的开关。 */
    private static boolean lockAllowed(Object vehicle, String kind) {
        if (!gate(VehicleCombatConfig.LOCK_ON_ENGINE_DESTROYED, true)) {
            return false;
        }
        // 未知 kind 直接 false；逐类型开关只作用于已分类载具
        if (KIND_TRACK.equals(kind)) {
            // The per-kind flags are read only after the global lock flag passed through gate.
            return cfgB(VehicleCombatConfig.LOCK_TRACK_VEHICLE, true);
        }
        if (KIND_WHEEL.equals(kind)) {
            return cfgB(VehicleCombatConfig.LOCK_WHEEL_VEHICLE, true);
        }
        if (KIND_SHIP.equals(kind)) {
            return cfgB(VehicleCombatConfig.LOCK_SHIP, true);
        }
        if (KIND_HELICOPTER.equals(kind)) {
            return cfgB(VehicleCombatConfig.LOCK_HELICOPTER, true);
        }
        return false;
    }

    private static void trackHead(Object vehicle) {
        // 总开关关时保持原版行为
        if (!masterEnabled()) {
            return;
        }
        boolean leftDamaged = bool(vehicle, "getLeftWheelDamaged");
        boolean rightDamaged = bool(vehicle, "getRightWheelDamaged");
        // 主引擎损坏或两侧履带全坏 → 锁输入
        if (bool(vehicle, "getMainEngineDamaged") || (leftDamaged && rightDamaged)) {
            if (lockAllowed(vehicle, KIND_TRACK) && cfgB(VehicleCombatConfig.LOCK_TRACK_VEHICLE, true)) {
                lockInputs(vehicle);
            }
            return;
        }
        // 单侧履带损坏：前进/后退时转向坏侧，并限制功率
        if (leftDamaged ^ rightDamaged) {
            if (cfgB(VehicleCombatConfig.DEAD_TRACK_STEER_TO_DEAD_SIDE, true)
                    && (bool(vehicle, "forwardInputDown") || bool(vehicle, "backInputDown"))) {
                if (leftDamaged) {
                    setBool(vehicle, "setLeftInputDown", true);
                } else {
                    setBool(vehicle, "setRightInputDown", true);
                }
            }
            // The clamp runs even when no forward or back input is held, or when steering toward
            // the damaged side is disabled.
            clampPower(vehicle, cfgF(VehicleCombatConfig.DEAD_TRACK_POWER_CAP, 0.25F));
        }
    }

    private static void trackTail(Object vehicle) {
        // 总开关关时保持原版行为
        if (!masterEnabled()) {
            return;
        }
        boolean leftDamaged = bool(vehicle, "getLeftWheelDamaged");
        boolean rightDamaged = bool(vehicle, "getRightWheelDamaged");
        // 坏边冻结：履带与轮转置 0
        if (cfgB(VehicleCombatConfig.FREEZE_DEAD_TRACK_SIDE, true)) {
            // Freezing applies to each damaged side on its own and runs before the lock check, so
            // a track that is fully dead gets both frozen and horizontally locked.
            if (leftDamaged) {
                setFloat(vehicle, "setLeftTrack", 0.0F);
                setFloat(vehicle, "setLeftWheelRot", 0.0F);
            }
            if (rightDamaged) {
                setFloat(vehicle, "setRightTrack", 0.0F);
                setFloat(vehicle, "setRightWheelRot", 0.0F);
            }
        }
        // 全死 → 水平锁；半死 → clamp power
        if (bool(vehicle, "getMainEngineDamaged") || (leftDamaged && rightDamaged)) {
            if (lockAllowed(vehicle, KIND_TRACK) && cfgB(VehicleCombatConfig.LOCK_TRACK_VEHICLE, true)) {
                lockHorizontal(vehicle);
            }
        } else if (leftDamaged ^ rightDamaged) {
            clampPower(vehicle, cfgF(VehicleCombatConfig.DEAD_TRACK_POWER_CAP, 0.25F));
        }
    }

    private static void lockInputs(Object vehicle) {
        // Clears all four direction flags and zeroes power. Missing setters are silently skipped.
        setBool(vehicle, "setForwardInputDown", false);
        setBool(vehicle, "setBackInputDown", false);
        setBool(vehicle, "setLeftInputDown", false);
        setBool(vehicle, "setRightInputDown", false);
        setFloat(vehicle, "setPower", 0.0F);
    }

    private static void lockHorizontal(Object vehicle) {
        // 保留竖直速度，清零水平速度
        if (vehicle instanceof Entity entity) {
            Vec3 motion = entity.m_20184_(); // SRG: getDeltaMovement
            // The middle argument is the y component, so falling or climbing continues while x and
            // z become 0.
            entity.m_20334_(0.0, motion.f_82480_, 0.0); // SRG: setDeltaMovement
            return;
        }
    }

    private static void clampPower(Object vehicle, float cap) {
        Float power = getFloat(vehicle, "getPower");
        if (power == null) {
            return;
        }
        // Limits the magnitude symmetrically. With a cap of 0.25: 0.6 → 0.25, -0.4 → -0.25, and
        // 0.1 is unchanged.
        if (power > cap) {
            setFloat(vehicle, "setPower", cap);
        } else if (power < -cap) {
            setFloat(vehicle, "setPower", -cap);
        }
    }

    // ==========================================================
    // 维修工具：部位修满，车体恢复不超过 maxHealth × cap
    // ==========================================================
    public static float repairToolHeal(Object vehicle, float amount) {
        try {
            if (vehicle == null || !gate(VehicleCombatConfig.ENABLE_REPAIR_TOOL_RULES, true)) {
                return amount;
            }
            // ① 炮塔 + 4 部位子系统 100%
            if (cfgB(VehicleCombatConfig.REPAIR_TOOL_FULL_PART_REPAIR, true)) {
                for (int i = 0; i < PART_MAX_GETTERS.length; i++) {
                    Float max = getFloat(vehicle, PART_MAX_GETTERS[i]);
                    // A missing or non-positive maximum leaves that part untouched.
                    if (max != null && max > 0) {
                        setFloat(vehicle, PART_HEALTH_SETTERS[i], max);
                    }
                }
            }
            // ② 车体恢复上限 = maxHealth × cap
            Float maxHealth = getFloat(vehicle, "getMaxHealth");
            Float health = getFloat(vehicle, "getHealth");
            if (maxHealth == null || health == null || maxHealth <= 0) {
                return amount;
            }
            // Example: maxHealth 200 and cap 0.15 give a ceiling of 30. With health 20 and amount
            // 50 the result is min(50, 10) = 10, and with health 35 it is 0.
            float cap = maxHealth * cfgF(VehicleCombatConfig.REPAIR_TOOL_BODY_CAP, 0.15F);
            if (health >= cap) {
                return 0.0F;
            }
            float room = cap - health;
            return Math.min(amount, room);
        } catch (Throwable t) {
            warnOnce("repairToolHeal:" + t.getClass().getName(), "维修工具规则失败", t);
            return amount;
        }
    }

    // ==========================================================
    // 反射基建：方法缓存 + 失败一次性降级
    // ==========================================================

    private static boolean bool(Object target, String name) {
        Object value = invoke(target, name);
        // A null result or a non-Boolean result reads as false.
        return value instanceof Boolean b && b;
    }

    private static Float getFloat(Object target, String name) {
        Object value = invoke(target, name);
        // Any Number is accepted and converted. Anything else, including a failed call, gives
        // null.
        return value instanceof Number n ? n.floatValue() : null;
    }

    private static void setBool(Object target, String name, boolean value) {
        invoke(target, name, boolean.class, value);
    }

    private static void setFloat(Object target, String name, float value) {
        invoke(target, name, float.class, value);
    }

    private static Object invoke(Object target, String name, Class<?> paramType, Object arg) {
        // Uses the runtime class, so the cache and the broken set are kept per concrete vehicle
        // class.
        Method method = method(target.getClass(), name, paramType);
        if (method == null) {
            return null;
        }
        try {
            // Failures during invocation return null without logging and without marking the
            // method broken. Only lookup failures are recorded.
            return method.invoke(target, arg);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object invoke(Object target, String name) {
        Method method = method(target.getClass(), name);
        if (method == null) {
            return null;
        }
        try {
            return method.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method method(Class<?> owner, String name, Class<?>... params) {
        // 类名进缓存键——同名方法可居不同类
        String key = owner.getName() + "#" + name + (params.length == 0 ? "()" : "(" + params[0].getSimpleName() + ")");
        Method cached = METHODS.get(key);
        if (cached != null) {
            return cached;
        }
        if (BROKEN.contains(key)) {
            return null; // 已知取不到：不重复反射
        }
        try {
            // getMethod finds only public methods, inherited ones included. A non-public method
            // fails here and is marked broken.
            Method found = owner.getMethod(name, params); // 含继承的公共方法
            // Two threads can both miss the cache and both look the method up. Both store the same
            // Method, so the race only repeats work.
            METHODS.put(key, found);
            return found;
        } catch (Throwable t) {
            BROKEN.add(key);
            // Keyed by the method key, so each missing method is warned about once, however many
            // vehicles hit it.
            warnOnce("method:" + key, "取不到方法 " + key + "（SBW 结构变化？），该型载具此项改造已退回原生", t);
            return null;
        }
    }

    private static void warnOnce(String key, String message, Throwable t) {
        if (WARNED.add(key)) {
            // Only the throwable's toString is logged, without a stack trace.
            LOGGER.warn("[VehicleCombat] {} ({})", message, t.toString());
        }
    }
}
