/*
 * Holds the ShotPos editor's in-memory session: original and edited coordinates in two maps that
 * share "typeId|editId" keys. It also offers cache-invalidation helpers. These clear
 * VehicleData.dataCache, set a volatile dirty flag that client code polls and clears, and rebuild
 * server vehicles' cached data. The rebuild walks each server level's entities and, for each
 * VehicleEntity, updates its data, resets engine info, rebuilds the OBB and nulls its gun-data
 * caches. Private members are reached by reflection, and reflective handles are resolved once and
 * reused. Failures are logged or swallowed, so a partial refresh never throws to the caller.
 */
package LOL_141.sbw_addition.compat;

import com.atsuishio.superbwarfare.data.vehicle.VehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ShotPos 编辑器的运行时会话状态与诊断/清缓存工具。
 *
 * <p>这里只记录本次会话：
 * <ul>
 *   <li>{@link #ORIGINALS}：开火点的原始坐标，用于"重置"。</li>
 *   <li>{@link #EDITS}：本会话内累积的所有编辑 {@code → new Vec3}。</li>
 * </ul>
 *
 * <h3>key 格式</h3>
 * {@code <typeId>|<editId>}，两张表共用同一套 key。
 */
public final class ShotPosSession {

    private static final Logger LOGGER = LogManager.getLogger("vehicle-addition.shotpos");

    /** 开火点的原始 ShotPos（恢复基准）。键 = {@code typeId|editId}。 */
    public static final Map<String, Vec3> ORIGINALS = new HashMap<>();

    /** 累积的编辑坐标。键 = {@code typeId|editId}。 */
    public static final Map<String, Vec3> EDITS = new HashMap<>();

    private ShotPosSession() {}

    /** 会话编辑表。 */
    public static Map<String, Vec3> edits() {
        return EDITS;
    }

    /**
     * 清掉某载具 type 在内存里的全部编辑与原始坐标。
     *
     * @param typeId 载具类型 id
     */
    public static void dropSession(String typeId) {
        // The trailing "|" stops typeId "tank" from also removing keys such as "tank2|gun0".
        final String prefix = typeId + "|";
        EDITS.keySet().removeIf(k -> k.startsWith(prefix));
        ORIGINALS.keySet().removeIf(k -> k.startsWith(prefix));
    }

    /** 会话内记录的原始坐标。键 = {@code typeId|editId}。 */
    public static Vec3 sessionOriginal(String typeId, String editId) {
        // Returns null when no original was recorded for this key.
        return ORIGINALS.get(typeId + "|" + editId);
    }

    /**
     * 清 {@code VehicleData.dataCache}；失败时静默。
     */
    public static void invalidateDataCache() {
        try {
            VehicleData.dataCache.invalidateAll();
        } catch (Throwable ignored) {
        }
    }

    // ============== 客户端缓存失效标记 ==============
    private static volatile boolean clientCachesDirty;

    public static void markClientCachesDirty() { clientCachesDirty = true; }

    /** 读取并清零失效标记。返回 true 表示此前有客户端失效请求。 */
    public static boolean consumeClientCachesDirty() {
        // Reads the flag, then clears it, so a single mark is reported true only once.
        if (!clientCachesDirty) return false;
        clientCachesDirty = false;
        return true;
    }

    // ============== 服务端实体缓存清理 ==============
    //
    // gunDataMapCache / gunDataMapWeaponKeys 与 initOBB() 不可直接访问，用反射处理；
    // 反射失败时静默跳过。
    private static Field gunDataMapCacheField;
    /**
     * Resolved together on the first clearGunDataMap call and reused afterwards.
     */
    private static Field gunDataMapWeaponKeysField;
    private static Method initObbMethod;

    public static void clearServerEntityCaches(MinecraftServer server) {
        // A null server is a no-op, with no log.
        if (server == null) return;
        try {
            int n = 0;
            // Sums the vehicles cleared across every level returned by m_129785_, using the
            // entities from m_8583_ of each.
            for (ServerLevel level : server.m_129785_()) {
                n += clearGunMaps(level.m_8583_());
            }
            LOGGER.info("[诊断] 服务端实体缓存已清：{} 辆车", n);
        } catch (Throwable t) {
            LOGGER.warn("[诊断] 清服务端实体缓存失败", t);
        }
    }

    /**
     * 对给定实体集合中的每辆载具刷新数据、引擎信息、OBB 缓存并清 gunDataMap 缓存。
     *
     * @return 实际清理到的载具数
     */
    public static int clearGunMaps(Iterable<? extends Entity> entities) {
        if (entities == null) return 0;
        int cleared = 0;
        try {
            for (Entity e : entities) {
                // Only VehicleEntity instances are touched; other entities are skipped and not
                // counted.
                if (!(e instanceof VehicleEntity v)) continue;
                // 1. data.update()
                try {
                    v.data().update();
                } catch (Throwable ignored) {}
                // 2. setEngineInfo
                try {
                    v.setEngineInfo(null);
                } catch (Throwable ignored) {}
                // 3. initOBB + updateOBB
                try {
                    refreshObbCache(v);
                } catch (Throwable ignored) {}
                // 4. 清 gunDataMapCache + gunDataMapWeaponKeys
                clearGunDataMap(v);
                // A vehicle is counted once it has been visited, even if some of the steps above
                // failed silently.
                cleared++;
            }
        } catch (Throwable ignored) {}
        // If iteration itself throws, the count reached so far is still returned.
        return cleared;
    }

    /** 反射把 gunDataMapCache 与 gunDataMapWeaponKeys 置空；失败时静默。 */
    public static void clearGunDataMap(VehicleEntity v) {
        if (v == null) return;
        try {
            if (gunDataMapCacheField == null) {
                gunDataMapCacheField = VehicleEntity.class.getDeclaredField("gunDataMapCache");
                gunDataMapCacheField.setAccessible(true);
                gunDataMapWeaponKeysField = VehicleEntity.class.getDeclaredField("gunDataMapWeaponKeys");
                gunDataMapWeaponKeysField.setAccessible(true);
            }
            // Setting both fields to null leaves the vehicle to handle the missing maps on its
            // own.
            gunDataMapCacheField.set(v, null);
            gunDataMapWeaponKeysField.set(v, null);
        } catch (Throwable ignored) {}
    }

    /**
     * 重建 OBB 缓存：调 initOBB()（反射）与 updateOBB()，再记录首个 OBB 供诊断。
     * 每步独立 try/catch：单步失败不阻塞剩余步骤。
     */
    public static void refreshObbCache(VehicleEntity v) {
        try {
            if (initObbMethod == null) {
                // Looked up once and reused; setAccessible is needed because initOBB is not
                // callable directly from here.
                initObbMethod = VehicleEntity.class.getDeclaredMethod("initOBB");
                initObbMethod.setAccessible(true);
            }
            initObbMethod.invoke(v);
        } catch (Throwable t) { LOGGER.warn("[诊断] 调 initOBB() 失败（OBB 改动可能不即时生效）", t); }
        try {
            // Runs even when initOBB failed, because each step has its own try block.
            v.updateOBB();
        } catch (Throwable t) { LOGGER.warn("[诊断] 调 updateOBB() 失败", t); }
        // 验证 OBB 成功更新
        try {
            List<OBBInfo> obbList = v.getObb();
            // Logs only when at least one OBB exists; an empty or null list is silent.
            if (obbList != null && !obbList.isEmpty()) {
                OBBInfo first = obbList.get(0);
                LOGGER.info("[诊断] OBB 缓存已重建：共 {} 个，首个 Position={} Size={}",
                        obbList.size(), first.getPosition(), first.getSize());
            }
        } catch (Throwable ignored) {}
    }
}
