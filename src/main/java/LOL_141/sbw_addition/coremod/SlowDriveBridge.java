/*
 * Halves a vehicle's maxPower while its public downInputDown() returns true, finding that method
 * by reflection and caching it per class. A class whose lookup or call throws goes into BROKEN and
 * returns full power from then on, with one warning per class name. A null vehicle also gets full
 * power.
 */
package LOL_141.sbw_addition.coremod;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SlowDriveBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger("sbw_addition.SlowDrive");

    /** Shift 按住时 maxPower 的系数 */
    public static final float SLOW_FACTOR = 0.5F;

    private static final Map<Class<?>, Method> DOWN_INPUT = new ConcurrentHashMap<>();
    private static final Set<Class<?>> BROKEN = ConcurrentHashMap.newKeySet();
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private SlowDriveBridge() {}

    public static float apply(float maxPower, Object vehicle) {
        // Example: maxPower 80.0 with the key down yields 40.0.
        return isSlowKeyDown(vehicle) ? maxPower * SLOW_FACTOR : maxPower;
    }

    /**
     * 经公开方法 downInputDown() 读 Shift 状态；取不到或调用失败时只对该型禁用并告警一次，其余车型不受影响。
     */
    private static boolean isSlowKeyDown(Object vehicle) {
        if (vehicle == null) {
            return false;
        }
        Class<?> c = vehicle.getClass();
        if (BROKEN.contains(c)) {
            return false; // 取不到方法的型，静默跳过
        }
        Method m = DOWN_INPUT.get(c);
        if (m == null) {
            try {
                m = c.getMethod("downInputDown");
                DOWN_INPUT.put(c, m);
            } catch (Throwable t) {
                BROKEN.add(c);
                warnOnce(c, t);
                return false;
            }
        }
        try {
            // Boolean.TRUE.equals reads a null or non-Boolean result as not pressed instead of
            // throwing.
            return Boolean.TRUE.equals(m.invoke(vehicle));
        } catch (Throwable t) {
            // A single throwing call disables the class for every later instance too, since
            // nothing removes entries from BROKEN.
            BROKEN.add(c);
            warnOnce(c, t);
            return false;
        }
    }

    private static void warnOnce(Class<?> c, Throwable t) {
        // Keyed by class name rather than Class, so same-named classes from different loaders
        // share one warning.
        if (WARNED.add(c.getName())) {
            LOGGER.warn("[SlowDrive] 取不到 {}.downInputDown()（SBW 结构变化？），该型载具的 Shift 缓速已停用（其余车型不受影响）",
                    c.getName(), t);
        }
    }
}
