/*
 * Pulls per-part health values out of a vehicle JSON's OBB array and later writes them into that
 * vehicle's PartHealth. The flow has two stages linked by the shared PENDING map, keyed by data
 * id. First, onLoadingJson parses the raw JSON with parseObbHealth and stores a five-slot Float
 * array. Then onLoadingData takes that array back out and applies every non-null slot through the
 * PartHealth setters. onAddReloadListener empties the map at the start of each reload, so values
 * from an earlier load are never applied.
 */
package LOL_141.sbw_addition.compat;

import com.atsuishio.superbwarfare.api.event.LoadingDataEvent;
import com.atsuishio.superbwarfare.api.event.LoadingJsonEvent;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.PartHealth;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 从载具数据 JSON 的 OBB 数组读取 Health 字段，写入载具的 PartHealth（按部件组取最大值）。
 * <p>
 * 任意 Health >= 0 即生效；无该字段（或 < 0）则保留 PartHealth 原值。
 *
 * <h3>数据流</h3>
 * <pre>
 *   LoadingJsonEvent → parseObbHealth(JsonObject) → PENDING[id] = Float[5]
 *   LoadingDataEvent.Vehicle → 把 PENDING[id] 写入 data.partHealth → 移除
 * </pre>
 */
public final class ObbPartHealthData {

    private static final Logger LOGGER = LoggerFactory.getLogger(ObbPartHealthData.class);

    /** OBB 内 Health 字段名。 */
    public static final String KEY_HEALTH = "Health";

    /**
     * 5 个部件组，下标即 PENDING 数组中的位置。
     */
    public static final String[] GROUPS = {"Turret", "LeftWheel", "RightWheel", "MainEngine", "SubEngine"};
    /**
     * Slot indices into the parsed array; they follow the order of GROUPS and the cases returned
     * by groupOf.
     */
    private static final int TURRET = 0, LEFT_WHEEL = 1, RIGHT_WHEEL = 2, MAIN_ENGINE = 3, SUB_ENGINE = 4;

    /** id → OBB 中的 5 组 Health（按 OBB 项最大值）。无 OBB 项保留 null。 */
    private static final Map<String, Float[]> PENDING = new ConcurrentHashMap<>();

    private ObbPartHealthData() {}

    // ============== 生命周期事件钩子 ==============

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        // Resets the parsed values on each reload, so an id whose JSON no longer has Health values
        // does not pick up values from an earlier load.
        PENDING.clear();
    }

    @SubscribeEvent
    public static void onLoadingJson(LoadingJsonEvent event) {
        // Any exception is logged and swallowed, so one bad vehicle file only loses its OBB health
        // and never interrupts the event.
        try {
            String id = event.getId();
            if (id == null || id.isEmpty()) return;

            JsonObject root = event.getAsGsonObject();
            // A null result (no OBB array) stores nothing, so that vehicle's PartHealth is left
            // untouched later.
            Float[] parsed = parseObbHealth(root);
            if (parsed != null) {
                PENDING.put(id, parsed);
            }
        } catch (Throwable t) {
            LOGGER.warn("[ObbPartHealth] LoadingJsonEvent 解析失败: {}", t.toString());
        }
    }

    /**
     * 只处理载具数据（LoadingDataEvent.Vehicle），其它数据类型忽略。
     */
    @SubscribeEvent
    public static void onLoadingData(LoadingDataEvent event) {
        if (event instanceof LoadingDataEvent.Vehicle loadingData) {
            try {
                String id = loadingData.getId();
                // remove rather than get makes each parsed entry single-use: it is applied once,
                // then dropped from the map.
                Float[] parsed = id == null ? null : PENDING.remove(id);
                if (parsed == null) return;

                // The cast assumes vehicle data is a DefaultVehicleData; if it is not, the
                // exception falls to the catch below and is only logged.
                DefaultVehicleData data = (DefaultVehicleData) loadingData.getData();
                PartHealth ph = data.getPartHealth();
                if (ph == null) {
                    LOGGER.warn("[ObbPartHealth] {}: PartHealth 为空，跳过 OBB Health 写入", id);
                    return;
                }

                // Counts only slots that had a valid value. If every slot is null, for example
                // when no OBB box had Health, nothing is set and nothing is logged.
                int applied = 0;
                if (parsed[TURRET] != null)     { ph.setTurret(parsed[TURRET]);         applied++; }
                if (parsed[LEFT_WHEEL] != null) { ph.setLeftWheel(parsed[LEFT_WHEEL]);  applied++; }
                if (parsed[RIGHT_WHEEL] != null){ ph.setRightWheel(parsed[RIGHT_WHEEL]); applied++; }
                if (parsed[MAIN_ENGINE] != null){ ph.setMainEngine(parsed[MAIN_ENGINE]); applied++; }
                if (parsed[SUB_ENGINE] != null) { ph.setSubEngine(parsed[SUB_ENGINE]);  applied++; }

                if (applied > 0) {
                    LOGGER.info("[ObbPartHealth] {}: OBB Health 生效 {} 组 → 炮塔={} 左轮={} 右轮={} 主引擎={} 副引擎={}",
                            id, applied,
                            ph.getTurret(), ph.getLeftWheel(), ph.getRightWheel(),
                            ph.getMainEngine(), ph.getSubEngine());
                }
            } catch (Throwable t) {
                LOGGER.warn("[ObbPartHealth] LoadingDataEvent 写入失败: {}", t.toString());
            }
        }
    }

    // ============== 解析 ==============

    /**
     * 解析 root 内的 OBB 数组，按 Health 字段回收 5 个部件组的最大值。
     *
     * <ul>
     *   <li>root 不含 OBB 或不是数组 → 返回 null（跳过）</li>
     *   <li>某项无 Health → 该项不贡献（其它项的同组值照常累积）</li>
     *   <li>Health 不是数字、为 NaN 或 < 0（非法）→ warn 跳过</li>
     * </ul>
     */
    public static Float[] parseObbHealth(JsonObject root) {
        // Returns null only when OBB is absent or not an array. An OBB array with no usable Health
        // still yields an all-null array.
        if (root == null || !root.has("OBB")) return null;
        JsonElement obbEl = root.get("OBB");
        if (obbEl == null || !obbEl.isJsonArray()) return null;

        // Every slot starts as null, meaning "no value"; 0 is a valid health, so it cannot serve
        // as that marker.
        Float[] result = new Float[GROUPS.length];

        JsonArray obbArr = obbEl.getAsJsonArray();
        for (int i = 0; i < obbArr.size(); i++) {
            JsonElement boxEl = obbArr.get(i);
            if (boxEl == null || !boxEl.isJsonObject()) continue;
            JsonObject box = boxEl.getAsJsonObject();
            // A box with no Part, or a non-primitive Part, falls back to "Body". groupOf maps that
            // to -1, so the box is skipped.
            String part = readString(box, "Part", "Body");
            int g = groupOf(part);
            if (g < 0) continue;
            // A box with no Health key is skipped silently; only a present but invalid value
            // produces a warning.
            if (!box.has(KEY_HEALTH)) continue;
            JsonElement he = box.get(KEY_HEALTH);
            if (he == null || !he.isJsonPrimitive() || !he.getAsJsonPrimitive().isNumber()) {
                LOGGER.warn("[ObbPartHealth] OBB[{}].{} 不是数字，忽略", i, KEY_HEALTH);
                continue;
            }
            float v = he.getAsFloat();
            if (Float.isNaN(v) || v < 0f) {
                LOGGER.warn("[ObbPartHealth] OBB[{}].{} = {} 非法（要求 >= 0），忽略", i, KEY_HEALTH, v);
                continue;
            }
            // 同组多项取最大
            if (result[g] == null || v > result[g]) {
                // Across boxes of one group, the largest value wins. Turret boxes with Health 50,
                // 80 and 30 leave slot 0 at 80.
                result[g] = v;
            }
        }
        return result;
    }

    /**
     * "Turret"/"WheelLeft"/"WheelRight"/"MainEngine"/"SubEngine"，大小写不敏感；
     * 其它值返回 -1。
     */
    private static int groupOf(String part) {
        if (part == null) return -1;
        // Trimming and lowercasing make " WheelLeft " and "WHEELLEFT" both map to LEFT_WHEEL.
        switch (part.trim().toLowerCase()) {
            case "turret":      return TURRET;
            case "wheelleft":   return LEFT_WHEEL;
            case "wheelright":  return RIGHT_WHEEL;
            case "mainengine":  return MAIN_ENGINE;
            case "subengine":   return SUB_ENGINE;
            default:            return -1;
        }
    }

    private static String readString(JsonObject o, String key, String fallback) {
        if (o == null || !o.has(key)) return fallback;
        JsonElement e = o.get(key);
        // getAsString on a primitive also turns numbers and booleans into text, so a numeric Part
        // yields its string form rather than the fallback.
        return e != null && e.isJsonPrimitive() ? e.getAsString() : fallback;
    }
}
