/*
 * Redirects the client camera to the current weapon's muzzle and hides the ridden vehicle's model
 * while aiming from a TRACK, WHEEL or SHIP vehicle, reaching all SBW methods through reflection.
 * override and hideModelEntry both gate on active, which checks the feature switches, that the
 * local player rides this vehicle, the engine type and the presence of gun data. Method lookups
 * are cached per class. Any reflection failure adds that vehicle class to BROKEN, after which
 * every helper returns false or null for it. The hide path reads zoom state from an SBW static
 * field instead of taking a flag, so losing that field disables only hiding.
 */
package LOL_141.sbw_addition.coremod;

import LOL_141.sbw_addition.client.ClientFeatures;
import LOL_141.sbw_addition.compat.DevDebugConfig;

import java.lang.reflect.Field;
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

/**
 * 地面车 / 船（TRACK / WHEEL / SHIP）的"简化炮镜"桥（仅客户端）：
 *   1. override(...) —— 右键瞄准时把相机世界位置改为当前武器炮口（getShootPos）。
 *   2. hideModelEntry(...) —— 瞄准时本端不再渲染自己坐的载具（返回 null 代替原登记项）。
 *
 * SBW 的入口全程反射调用：某类型反射失败时该类型降级为无操作，只警告一次，不 crash。
 * 开关读 {@link ClientFeatures#simplifiedGunSight}。
 */
public final class GunSightBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger("sbw_addition.GunSight");

    /** 简化炮镜生效的引擎类型。 */
    private static final Set<String> GROUND_OR_BOAT = Set.of("TRACK", "WHEEL", "SHIP");

    /** 反射 Method 缓存（Class → Method）。 */
    private static final Map<Class<?>, Method> COMPUTED = new ConcurrentHashMap<>();
    /**
     * Keyed by the class of the object returned by computed(), not the vehicle class, so vehicle
     * types that share a data class share one entry.
     */
    private static final Map<Class<?>, Method> ENGINE_TYPE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> GUN_DATA = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> SHOOT_POS = new ConcurrentHashMap<>();
    /** 这些类型的反射失败过——降级为无操作。 */
    private static final Set<Class<?>> BROKEN = ConcurrentHashMap.newKeySet();
    /** 各类型的“读不到数据”警告去重记录（key = 类名）。 */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    /** 各功能的首次生效日志开关。 */
    private static boolean loggedSightOnce;
    /**
     * Plain non-volatile flags; a race between threads can at worst log the line twice.
     */
    private static boolean loggedHideOnce;

    /** SBW ClientEventHandler.zoomVehicle 的反射缓存；读不到则不隐车。 */
    private static Field zoomVehicleField;
    /**
     * Once set it is never cleared, so hiding stays off for the rest of the session.
     */
    private static boolean zoomVehicleBroken;

    private GunSightBridge() {
    }

    /**
     * 右键瞄准中把相机位置改为武器炮口；不满足条件或取不到炮口时返回原值。
     */
    public static Vec3 override(Vec3 original, Object vehicle, float partialTicks, boolean zoom) {
        if (original == null || !(vehicle instanceof Entity riding) || !active(riding, zoom)) {
            return original;
        }
        // active has already confirmed this player is non-null and rides the vehicle, so
        // getShootPos receives that same player.
        Entity player = Minecraft.m_91087_().f_91074_;
        Vec3 muzzle = shootPos(riding, player, partialTicks);
      // 尽量用炮口来替换相机位置
        if (muzzle == null) {
            return original;
        }
        if (!loggedSightOnce) {
            loggedSightOnce = true;
            LOGGER.info("[GunSight] 简化炮镜生效：{} 的右键瞄准视角改为当前武器炮口（只改本端相机）",
                    riding.getClass().getSimpleName());
        }
        return muzzle;
    }

    /**
     * 满足条件且正在瞄准时返回 null 以隐藏自己坐的载具模型，否则原样返回 entry。
     */
    public static Object hideModelEntry(Object entry, Object vehicle) {
        if (entry == null) {
            return null;
        }
        // Returning null tells the caller to drop this model entry, which is how the vehicle goes
        // unrendered.
        if (vehicle instanceof Entity riding && active(riding, aimingNow())) {
            if (!loggedHideOnce) {
                loggedHideOnce = true;
                LOGGER.info("[GunSight] 简化炮镜生效：瞄准时本端不再渲染自己坐的 {}（相机贴在炮口，不藏会糊住镜头）",
                        riding.getClass().getSimpleName());
            }
            return null;
        }
        return entry;
    }

    /**
     * 生效条件：zoom 为真、简化炮镜开关开、调试配置放行、本端正骑着该载具、
     * 其引擎类型为 TRACK/WHEEL/SHIP、且能取到当前武器数据——任一不满足即不介入。
     */
    private static boolean active(Entity vehicle, boolean zoom) {
        if (!zoom || vehicle == null || !ClientFeatures.simplifiedGunSight()) {
            return false;
        }
        if (!DevDebugConfig.isSightAllowed()) {
            return false;
        }
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Identity comparison: the player's m_20202_() must be this exact vehicle instance, not
        // just an equal one.
        if (player == null || player.m_20202_() != vehicle) {
            return false;
        }
        if (!isGroundOrBoat(vehicle)) {
            return false;
        }
        // The gun data is fetched only as a presence test and its value is discarded.
        return gunData(vehicle, player) != null;
    }

    /**
     * 读 SBW 的 ClientEventHandler.zoomVehicle（本端是否正在用载具瞄准）；
     * 读不到则停用隐车体，只警告一次。
     */
    private static boolean aimingNow() {
        if (zoomVehicleBroken) {
            return false;
        }
        try {
            if (zoomVehicleField == null) {
                // getField finds only public fields, and getBoolean(null) needs a static boolean;
                // a non-static or non-boolean field throws and lands in the catch.
                zoomVehicleField = Class.forName("com.atsuishio.superbwarfare.event.ClientEventHandler")
                        .getField("zoomVehicle");
            }
          //返还zoomVehicle对象的布尔值
            return zoomVehicleField.getBoolean(null);
        } catch (Throwable t) {
            zoomVehicleBroken = true;
            LOGGER.warn("[GunSight] 读不到 ClientEventHandler.zoomVehicle（SBW 结构变化？），简化炮镜的隐藏车体已停用（视角改写不受影响）", t);
            return false;
        }
    }

    /** data.computed().getEngineType().name() 是否为 TRACK/WHEEL/SHIP；任一步反射失败记入 BROKEN 并返回 false。 */
    private static boolean isGroundOrBoat(Entity vehicle) {
        Class<?> c = vehicle.getClass();
        if (BROKEN.contains(c)) {
            return false;
        }
        try {
            Method computed = COMPUTED.get(c);
            if (computed == null) {
                // getMethod resolves only public methods, including inherited ones.
                computed = c.getMethod("computed");
                COMPUTED.put(c, computed);
            }
            //调用computed函数
            Object data = computed.invoke(vehicle);
            if (data == null) {
                return false;
            }
            Class<?> dataClass = data.getClass();
            Method engineType = ENGINE_TYPE.get(dataClass);
            if (engineType == null) {
                engineType = dataClass.getMethod("getEngineType");
                ENGINE_TYPE.put(dataClass, engineType);
            }
            //调用getEngineType函数
            Object type = engineType.invoke(data);
            // An enum named TRACK, WHEEL or SHIP gives true; a non-enum or null result gives false
            // without marking the class broken.
            return type instanceof Enum<?> e && GROUND_OR_BOAT.contains(e.name());
        } catch (Throwable t) {
            // Throwable also catches InvocationTargetException, so an exception thrown inside
            // SBW's own method disables the class just like a missing method does.
            BROKEN.add(c);
            warnOnce(c, t);
            return false;
        }
    }

    /** {@code getGunData(player)}；读不到（null / 反射失败）一律 null → 不介入。 */
    private static Object gunData(Entity vehicle, Entity player) {
        Class<?> c = vehicle.getClass();
        if (BROKEN.contains(c)) {
            return null;
        }
        try {
            Method m = GUN_DATA.get(c);
            if (m == null) {
                m = c.getMethod("getGunData", Entity.class);
                GUN_DATA.put(c, m);
            }
            //调用getGunData取当前武器数据
            return m.invoke(vehicle, player);
        } catch (Throwable t) {
            BROKEN.add(c);
            warnOnce(c, t);
            return null;
        }
    }

    /** 当前选中武器的炮口世界坐标（{@code getShootPos}）；读不到 → null（→ 不介入）。 */
    private static Vec3 shootPos(Entity vehicle, Entity player, float partialTicks) {
        Class<?> c = vehicle.getClass();
        if (BROKEN.contains(c)) {
            return null;
        }
        try {
            Method m = SHOOT_POS.get(c);
            if (m == null) {
                m = c.getMethod("getShootPos", Entity.class, float.class);
                SHOOT_POS.put(c, m);
            }
            Object pos = m.invoke(vehicle, player, partialTicks);
            // A non-Vec3 result yields null without marking the class broken, so the lookup is
            // retried next frame.
            return pos instanceof Vec3 v ? v : null;
        } catch (Throwable t) {
            BROKEN.add(c);
            warnOnce(c, t);
            return null;
        }
    }

    /** 每个实体类型只警告一次"读不到数据"。 */
    private static void warnOnce(Class<?> c, Throwable t) {
        // Set.add returns false for a name already present, so each class name is logged at most
        // once even when several helpers fail for it.
        if (WARNED.add(c.getName())) {
            LOGGER.warn("[GunSight] 读不到 {} 的 SBW 数据（SBW 结构变化？），该型载具的简化炮镜已停用（其余车型不受影响）", c.getName(), t);
        }
    }
}
