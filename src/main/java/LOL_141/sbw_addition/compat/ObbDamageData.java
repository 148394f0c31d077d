/*
 * Reads per-OBB damage multipliers from vehicle JSON and registers them with ObbDamageBridge in
 * two steps keyed by resource id. A reload listener empties both PENDING and the bridge.
 * LoadingJsonEvent parses the OBB field into a float array held in PENDING. The matching
 * LoadingDataEvent.Vehicle removes that array, trims or pads it to the vehicle data's OBB count,
 * and passes it to putRates. Rates apply only when the JSON event for an id arrives before its
 * data event.
 */
package LOL_141.sbw_addition.compat;

import LOL_141.sbw_addition.coremod.ObbDamageBridge;

import com.atsuishio.superbwarfare.api.event.LoadingDataEvent;
import com.atsuishio.superbwarfare.api.event.LoadingJsonEvent;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 解析载具 JSON 里每个 OBB 的 {@code OBB[i].DamageRate}，把它登记进 {@link ObbDamageBridge}。
 *
 * <p>{@link LoadingJsonEvent} 时先把 json 里读出的倍率攒进 {@link #PENDING}，等对应载具的
 * {@link LoadingDataEvent} 到来时再按数据里的 OBB 条数对齐、写进桥接表。
 */
public final class ObbDamageData {

    private ObbDamageData() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ObbDamageData.class);

    /** 写在 {@code OBB[i]} 对象上的 JSON 键名。 */
    public static final String KEY = "DamageRate";

    /** 资源 id -> json 里原样读出的倍率列表（条数可能与数据不一致，{@link LoadingDataEvent} 时再对齐）。 */
    private static final Map<String, float[]> PENDING = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onAddReloadListener(AddReloadListenerEvent event) {
        PENDING.clear();
        // 资源重载前清掉上一轮登记的倍率
        ObbDamageBridge.clearAll();
    }

    @SubscribeEvent
    public static void onLoadingJson(LoadingJsonEvent event) {
        try {
            String id = event.getId();
            if (id == null || id.isEmpty()) return;
            JsonObject root = event.getAsGsonObject();
            // A vehicle JSON without an OBB field leaves no pending entry. Its data event then
            // clears any bridge entry for that id.
            if (root == null || !root.has("OBB")) return;
            float[] rates = parseRates(root.get("OBB"));
            if (rates != null) {
                PENDING.put(id, rates);
            }
        } catch (Throwable t) {
            LOGGER.warn("[ObbDamage] LoadingJsonEvent 解析失败: {}", t.toString());
        }
    }

    @SubscribeEvent
    public static void onLoadingData(LoadingDataEvent event) {
        // Only vehicle data events carry OBB lists. Every other LoadingDataEvent subtype is
        // ignored.
        if (!(event instanceof LoadingDataEvent.Vehicle vehicle)) return;
        try {
            String id = vehicle.getId();
            if (id == null) return;
            float[] pending = PENDING.remove(id);
            if (pending == null) {
                // 本次重载没解析出 OBB 倍率 —— 清掉旧注册，免留上次的数值
                ObbDamageBridge.putRates(id, null);
                return;
            }
            // If the data is not a DefaultVehicleData, the cast throws and is caught below.
            // Nothing is registered for that id.
            int expected = ((DefaultVehicleData) vehicle.getData()).getObb().size();
            float[] rates = pending;
            if (rates.length != expected) {
                // 条数对不上：按数据长度对齐并给个警告
                LOGGER.warn("[ObbDamage] {}: OBB 条目数不一致（JSON {} / 数据 {}），已按数据长度对齐（多出的忽略、缺的按 1.0）",
                        id, rates.length, expected);
                // For example, JSON [0.5, 2.0] with four data OBBs gives [0.5, 2.0, 0, 0], which
                // the loop fills to [0.5, 2.0, 1.0, 1.0]. Five JSON rates against three OBBs keep
                // the first three, and the loop does not run.
                rates = java.util.Arrays.copyOf(rates, expected);
                for (int i = pending.length; i < expected; i++) rates[i] = 1.0f;
            }
            ObbDamageBridge.putRates(id, rates);
            int configured = 0;
            // The count of entries other than exactly 1.0 only decides whether to log. All-default
            // arrays are still registered.
            for (float r : rates) if (r != 1.0f) configured++;
            if (configured > 0) {
                LOGGER.info("[ObbDamage] {}: {} 个 OBB 配置了 {} = {}", id, configured, KEY, java.util.Arrays.toString(rates));
            }
        } catch (Throwable t) {
            LOGGER.warn("[ObbDamage] LoadingDataEvent 登记失败: {}", t.toString());
        }
    }

    /**
     * 从 {@code OBB} 字段读出每个条目的 {@link #KEY}。数组和单对象两种写法都认；单对象按 OBB[0] 处理。
     * 读不出（非法/没这档）记 1.0。字段为空或既不是数组也不是对象时返回 null。
     */
    public static float[] parseRates(JsonElement obb) {
        if (obb == null || obb.isJsonNull()) return null;
        if (obb.isJsonArray()) {
            JsonArray arr = obb.getAsJsonArray();
            float[] rates = new float[arr.size()];
            java.util.Arrays.fill(rates, 1.0f);
            for (int i = 0; i < arr.size(); i++) {
                rates[i] = readRate(arr.get(i), i);
            }
            return rates;
        }
        if (obb.isJsonObject()) {
            // A single OBB object is treated as OBB[0] and gives a one-element array.
            return new float[]{readRate(obb, 0)};
        }
        return null;
    }

    private static float readRate(JsonElement element, int index) {
        // Non-object entries and entries without the key both become 1.0 without a warning. Only
        // malformed values are logged.
        if (element == null || !element.isJsonObject()) return 1.0f;
        JsonObject entry = element.getAsJsonObject();
        if (!entry.has(KEY)) return 1.0f;
        JsonElement raw = entry.get(KEY);
        // A quoted number such as "2" is a string primitive, not a number, so it is rejected and
        // becomes 1.0.
        if (raw == null || raw.isJsonNull() || !raw.isJsonPrimitive() || !raw.getAsJsonPrimitive().isNumber()) {
            LOGGER.warn("[ObbDamage] OBB[{}].{} 不是数字，按 1.0 处理: {}", index, KEY, raw);
            return 1.0f;
        }
        float v = raw.getAsFloat();
        // 不设上限；NaN 和负值按非法处理，记 1.0
        if (Float.isNaN(v) || v < 0f) {
            LOGGER.warn("[ObbDamage] OBB[{}].{} = {} 非法（要求 >= {}），按 1.0 处理", index, KEY, v, 0f);
            return 1.0f;
        }
        return v;
    }
}
