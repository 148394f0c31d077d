/*
 * Caps a vehicle's step height. Vehicles whose public getCollisionOBB() returns non-null are
 * capped at 1.0, and the rest at 1.5. The method lookup is cached per class, with a missing method
 * stored as an empty Optional.
 */
package LOL_141.sbw_addition.coremod;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class SbwStepHeight {

    public static final float NORMAL_MAX_STEP = 1.0F;
    public static final float NO_COLLISION_MAX_STEP = 1.5F;

    private static final Map<Class<?>, Optional<Method>> GET_COLLISION_OBB = new ConcurrentHashMap<>();

    private SbwStepHeight() {
    }

    public static float clamp(Object vehicle, float upStep) {
        // Example: upStep 2.0 on a vehicle whose getCollisionOBB() returns null gives min(2.0,
        // 1.5) = 1.5, while 0.6 passes unchanged.
        float maxStep = hasCollisionObb(vehicle) ? NORMAL_MAX_STEP : NO_COLLISION_MAX_STEP;
        return Math.min(upStep, maxStep);
    }

    private static boolean hasCollisionObb(Object vehicle) {
        if (vehicle == null) {
            return true; // 默认按有碰撞箱处理
        }
        try {
            // A failed lookup is cached as empty and never retried, but a failing invoke is not
            // cached and falls to the outer catch on every call.
            Optional<Method> method = GET_COLLISION_OBB.computeIfAbsent(vehicle.getClass(), (type) -> {
                try {
                    return Optional.of(type.getMethod("getCollisionOBB"));
                } catch (Throwable ignored) {
                    return Optional.empty();
                }
            });
            if (method.isEmpty()) {
                return true;
            }
            return method.get().invoke(vehicle) != null;
        } catch (Throwable ignored) {
            return true; // 读取失败按有碰撞箱处理
        }
    }
}
