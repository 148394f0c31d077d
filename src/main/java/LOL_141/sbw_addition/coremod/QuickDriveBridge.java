/*
 * Rewrites the per-tick key bitmask on driving ticks for track, wheel and ship vehicles. remap
 * compares the vehicle's displacement since the previous call with its facing vector. If the
 * pressed direction key opposes the current motion, brakeOrPass drops that key and sets BIT_UP
 * until the motion falls within STOP_EPS. The static sample fields carry state from one call to
 * the next, so the method expects exactly one call per tick. Engine types are read reflectively
 * and cached per class; a class whose lookup fails is disabled alone.
 */
package LOL_141.sbw_addition.coremod;

import LOL_141.sbw_addition.client.ClientFeatures;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class QuickDriveBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger("sbw_addition.QuickDrive");

    // 按键位：04=前进 08=后退
    private static final int BIT_FORWARD = 0x04;
    private static final int BIT_BACK = 0x08;
    /**
     * Bit that brakeOrPass sets in place of the dropped direction key.
     */
    private static final int BIT_UP = 0x10;

    /** 采样位移沿朝向的投影阈值（m/tick），低于视为静止 */
    private static final double STOP_EPS = 0.02;
    /** 连续刹车 tick 上限，超出后放行 */
    private static final int BRAKE_TICK_LIMIT = 30;
    /** 只对陆地/水面车辆生效的 engineType */
    private static final Set<String> GROUND_OR_BOAT = Set.of("TRACK", "WHEEL", "SHIP");

    /**
     * Reflection caches: COMPUTED is keyed by vehicle class, ENGINE_TYPE by the class of the
     * object computed() returns, and BROKEN holds vehicle classes that threw and are skipped for
     * the rest of the run.
     */
    private static final Map<Class<?>, Method> COMPUTED = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> ENGINE_TYPE = new ConcurrentHashMap<>();
    private static final Set<Class<?>> BROKEN = ConcurrentHashMap.newKeySet();
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Vehicle and position seen by the previous remap call; a displacement is only trusted when
     * the current vehicle is that same entity.
     */
    private static Entity sampledVehicle;
    private static double lastX, lastY, lastZ;
    private static int brakeTicks;
    /**
     * Never cleared, so the info message appears at most once while the class is loaded.
     */
    private static boolean loggedOnce;

    private QuickDriveBridge() {}

    public static short remap(short keys) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        Entity vehicle = player == null ? null : player.m_20202_();

        // 非驾驶 tick：清空状态，不改写按键
        if (vehicle == null || vehicle.m_146895_() != player) {
            forgetSample();
            return keys;
        }

        // 位置采样每 tick 都更新，与开关状态无关
        boolean quick = ClientFeatures.quickDrive();

        // 按朝向取前向分量，之后与位移求点积
        double fx = 0, fy = 0, fz = 0;
        if (quick) {
            Vec3 dir = vehicle.m_20252_(1.0F);
            fx = dir.f_82479_;
            fy = dir.f_82480_;
            fz = dir.f_82481_;
        }

        double dx = vehicle.m_20185_() - lastX;
        double dy = vehicle.m_20186_() - lastY;
        double dz = vehicle.m_20189_() - lastZ;
        // Checked before the sample is overwritten on the next lines, which run even when the
        // feature is off so the next delta stays one tick long.
        boolean same = vehicle == sampledVehicle;

        sampledVehicle = vehicle;
        lastX = vehicle.m_20185_();
        lastY = vehicle.m_20186_();
        lastZ = vehicle.m_20189_();

        if (!quick) {
            brakeTicks = 0;
            return keys;
        }

        // Widening a short sign-extends it, so the mask keeps only the original 16 bits before the
        // bit tests.
        int k = keys & 0xFFFF;
        boolean back = (k & BIT_BACK) != 0;
        boolean forward = (k & BIT_FORWARD) != 0;
        if (!back && !forward) {
            brakeTicks = 0;
            return keys;
        }

        // 只改陆地/水面载具
        if (!isGroundOrBoat(vehicle)) {
            brakeTicks = 0;
            return keys;
        }

        // 位移在前向轴上的投影：>0 前进、<0 倒车、≈0 静止
        double forwardSpeed = same ? dx * fx + dy * fy + dz * fz : 0;

        // When both keys are held and the vehicle moves forward, this branch wins: only the back
        // bit is dropped and forward stays set.
        if (back && forwardSpeed > STOP_EPS) {
            return brakeOrPass(keys, k, BIT_BACK, vehicle, "倒车");
        }
        if (forward && forwardSpeed < -STOP_EPS) {
            return brakeOrPass(keys, k, BIT_FORWARD, vehicle, "前进");
        }

        brakeTicks = 0;
        return keys;
    }

    /** 去掉反向键并按下 UP 键刹车；连续刹车达到上限后原样放行一次 */
    private static short brakeOrPass(short keys, int k, int dropBit, Entity vehicle, String directionTo) {
        // Reaching the limit passes the keys through for one tick and resets the count, so braking
        // repeats in cycles of 30 braked ticks and one unchanged tick.
        if (brakeTicks >= BRAKE_TICK_LIMIT) {
            brakeTicks = 0;
            return keys;
        }
        brakeTicks++;
        if (!loggedOnce) {
            loggedOnce = true;
            LOGGER.info("[QuickDrive] 快速操控生效：按 S/W 先当手刹刹停，停稳后再给{}（当前 {}）",
                    directionTo, vehicle.getClass().getSimpleName());
        }
        // Example: keys 0x08 with dropBit 0x08 gives (0x08 & ~0x08) | 0x10 = 0x10.
        return (short) ((k & ~dropBit) | BIT_UP);
    }

    private static void forgetSample() {
        // lastX..lastZ are left stale; clearing the vehicle makes the next comparison fail, so the
        // stale position is never used.
        sampledVehicle = null;
        brakeTicks = 0;
    }

    /** 经反射调用 computed().getEngineType() 判定陆地/水面 */
    private static boolean isGroundOrBoat(Entity vehicle) {
        Class<?> c = vehicle.getClass();
        if (BROKEN.contains(c)) {
            return false; // 解析已失败的型，静默跳过（其余型不受影响）
        }
        try {
            Method computed = COMPUTED.get(c);
            if (computed == null) {
                // 按名查找公开方法
                computed = c.getMethod("computed");
                COMPUTED.put(c, computed);
            }
            Object data = computed.invoke(vehicle);
            // A null result is not added to BROKEN, so the lookup is tried again on the next call.
            if (data == null) {
                return false;
            }
            Class<?> dataClass = data.getClass();
            Method engineType = ENGINE_TYPE.get(dataClass);
            if (engineType == null) {
                engineType = dataClass.getMethod("getEngineType");
                ENGINE_TYPE.put(dataClass, engineType);
            }
            Object type = engineType.invoke(data);
            // Only an Enum constant whose name is in GROUND_OR_BOAT counts; any other return type
            // yields false.
            return type instanceof Enum<?> e && GROUND_OR_BOAT.contains(e.name());
        } catch (Throwable t) {
            // 解析失败：只禁用该型，并告警一次
            BROKEN.add(c);
            warnOnce(c, t);
            return false;
        }
    }

    private static void warnOnce(Class<?> c, Throwable t) {
        if (WARNED.add(c.getName())) {
            LOGGER.warn("[QuickDrive] 读不到 {}.computed().engineType（SBW 结构变化？），该型载具的快速操控已停用（其余车型不受影响）",
                    c.getName(), t);
        }
    }
}
