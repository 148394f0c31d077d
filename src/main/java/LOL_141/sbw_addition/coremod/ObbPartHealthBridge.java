/*
 * Repairs one part of a vehicle entity through reflection, based on which part a shooter's shot
 * last hit. A caller first records the shooter for the current thread with markRepairSource.
 * repairHitPart then reads and clears that shooter and asks it for its current hit part through a
 * reflected no-arg call. It maps the part's enum name to a max, get and set health method triple
 * on the vehicle, and writes back the raised health. Reflected methods are cached by
 * class-and-signature key, lookups that failed are never retried, and warnings are logged once per
 * key.
 */
package LOL_141.sbw_addition.coremod;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通过反射按命中部件回复车辆对应部件的生命值。
 */
public final class ObbPartHealthBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("sbw_addition/ObbPartRepair");

    /**
     * 每次命中回复的固定值。
     */
    public static final float REPAIR_FLAT = 0.5F;
    /**
     * 每次命中按部件生命上限比例回复的系数。
     */
    public static final float REPAIR_FRACTION = 0.0025F;

    /**
     * key = 「类名#方法名(参数)」，value = 找到的方法。
     */
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    /**
     * 已经查找失败的 key，避免重复查找。
     */
    private static final Set<String> BROKEN = ConcurrentHashMap.newKeySet();
    /**
     * 已经 warn 过一次的 key，供 {@link #warnOnce(String, String, Throwable)} 去重。
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * 当前线程记下的射击者，由 {@link #repairHitPart(Object, float)} 取出后清除。
     */
    private static final ThreadLocal<Entity> REPAIR_SOURCE = new ThreadLocal<>();

    private ObbPartHealthBridge() {
    }

    /**
     * A shooter that is not an Entity stores null, so the next repairHitPart on this thread does
     * nothing; the call must happen on the same thread, before repairHitPart.
     */
    public static void markRepairSource(Object shooter) {
        REPAIR_SOURCE.set(shooter instanceof Entity e ? e : null);
    }

    /**
     * 取出并清除 {@link #markRepairSource(Object)} 记下的射击者，按其命中部件回复车辆对应部件。
     */
    public static void repairHitPart(Object vehicleObj, float amount) {
        try {
            Entity source = REPAIR_SOURCE.get();
            // Cleared before any early return, so a shooter recorded for one hit cannot be reused
            // by a later call on the same thread.
            REPAIR_SOURCE.remove();
            if (source == null || !(vehicleObj instanceof Entity vehicle)) {
                return;
            }
            String part = hitPartName(source);
            if (part == null) {
                return;
            }

            final String maxGetter;
            final String healthGetter;
            final String healthSetter;
            // Only these five enum names lead to a repair; any other part name returns without
            // touching the vehicle.
            switch (part) {
                case "WHEEL_LEFT" -> {
                    maxGetter = "getLeftWheelMaxHealth";
                    healthGetter = "getLeftWheelHealth";
                    healthSetter = "setLeftWheelHealth";
                }
                case "WHEEL_RIGHT" -> {
                    maxGetter = "getRightWheelMaxHealth";
                    healthGetter = "getRightWheelHealth";
                    healthSetter = "setRightWheelHealth";
                }
                case "MAIN_ENGINE" -> {
                    maxGetter = "getMainEngineMaxHealth";
                    healthGetter = "getMainEngineHealth";
                    healthSetter = "setMainEngineHealth";
                }
                case "SUB_ENGINE" -> {
                    maxGetter = "getSubEngineMaxHealth";
                    healthGetter = "getSubEngineHealth";
                    healthSetter = "setSubEngineHealth";
                }
                case "TURRET" -> {
                    maxGetter = "getTurretMaxHealth";
                    healthGetter = "getTurretHealth";
                    healthSetter = "setTurretHealth";
                }
                default -> {
                    return;
                }
            }
            Float max = invokeGetFloat(vehicle, maxGetter);
            Float current = invokeGetFloat(vehicle, healthGetter);
            // A missing getter or a non-positive max stops here, which also keeps the fraction
            // term below from being applied to a zero or negative cap.
            if (max == null || current == null || max <= 0f) {
                return;
            }
            // 回复量 = 固定值 + 上限比例，不超过上限
            float next = Math.min(max, current + REPAIR_FLAT + REPAIR_FRACTION * max);
            // Skips the setter when the part is already at or above its max, so health is never
            // lowered.
            if (next > current) {
                invokeSetFloat(vehicle, healthSetter, next);
            }
        } catch (Throwable t) {
            // 出错时也要清掉 TLS
            warnOnce("repairHitPart:" + t.getClass().getName(), "维修部件失败", t);
            REPAIR_SOURCE.remove();
        }
    }

    /**
     * 从目标身上取命中部件名（枚举名字符串）。
     */
    private static String hitPartName(Entity holder) {
        try {
            Object part = invokeNoArg(holder, "sbw$getCurrentHitPart");
            // Yields null for any non-enum result, including the null that invokeNoArg returns
            // when the method is missing or throws.
            return part instanceof Enum<?> e ? e.name() : null;
        } catch (Throwable t) {
            warnOnce("hitPart", "取不到 sbw$getCurrentHitPart（SBW 结构变化？），维修将只修整车", t);
            return null;
        }
    }

    private static Float invokeGetFloat(Object target, String name) {
        Object r = invokeNoArg(target, name);
        return r instanceof Number n ? n.floatValue() : null;
    }

    private static void invokeSetFloat(Object target, String name, float value) {
        Method m = method(target.getClass(), name, float.class);
        if (m == null) {
            return;
        }
        try {
            m.invoke(target, value);
        } catch (Throwable ignored) {
            // 写入失败时忽略
        }
    }

    private static Object invokeNoArg(Object target, String name) {
        Method m = method(target.getClass(), name);
        if (m == null) {
            return null;
        }
        try {
            return m.invoke(target);
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method method(Class<?> owner, String name, Class<?>... params) {
        // Any non-empty parameter list is keyed as "(F)", which matches the single float parameter
        // the setter path passes.
        String key = owner.getName() + "#" + name + (params.length == 0 ? "()" : "(F)");
        Method cached = METHODS.get(key);
        if (cached != null) {
            return cached;
        }
        // A failed lookup is remembered, so getMethod is not retried on every hit for that class
        // and name.
        if (BROKEN.contains(key)) {
            return null;
        }
        try {
            // getMethod finds only public methods, inherited ones included.
            Method m = owner.getMethod(name, params);
            METHODS.put(key, m);
            return m;
        } catch (Throwable t) {
            BROKEN.add(key);
            // 每个 key 只警告一次
            warnOnce("method:" + key, "取不到方法 " + key + "（SBW 结构变化？）", t);
            return null;
        }
    }

    private static void warnOnce(String key, String message, Throwable t) {
        // Set.add returns false for a key already seen, so each key logs at most one warning.
        if (WARNED.add(key)) {
            LOGGER.warn("[ObbPartRepair] {} ({})", message, t.toString());
        }
    }
}
