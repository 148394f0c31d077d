/*
 * Reads loosely typed values from Gson trees for the sound data loaders. Each opt reader returns a
 * caller-supplied fallback when a key is missing or JSON null. When the value has the wrong type,
 * most readers also record a message in a Warnings collector, prefixed by the caller's where
 * label. Callers share one Warnings across the reads of a pack and inspect it afterwards.
 * optString never warns, and optId inherits that silence for non-string values.
 */
package LOL_141.sbw_addition.sound;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * JSON 解析的防御性工具集。
 * <p>
 * 缺字段给默认值、类型不对给默认值并记一条警告，从不让单个手滑的字段让整个包作废。
 */
public final class ProjectileSoundJson {

    /**
     * Lenient parsing accepts non-strict JSON input, and with HTML escaping off, characters such
     * as < and = are written literally.
     */
    public static final Gson GSON = new GsonBuilder().setLenient().disableHtmlEscaping().create();

    /** 警告收集器（最多保留 200 条，避免刷爆 log） */
    public static final class Warnings {
        /**
         * Capped at 200 entries; add silently drops anything beyond that, so count never exceeds
         * 200.
         */
        private final List<String> messages = new ArrayList<>();

        public void add(String message) {
            if (messages.size() < 200) {
                messages.add(message);
            }
        }

        public List<String> messages() {
            // Returns the backing list itself, so changes a caller makes affect this collector.
            return messages;
        }

        public int count() {
            return messages.size();
        }
    }

    private ProjectileSoundJson() {}

    // ==================== 结构访问 ====================

    /** 取对象；不是对象就返回 null */
    public static JsonObject asObject(JsonElement element) {
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    public static JsonArray asArray(JsonElement element) {
        return element != null && element.isJsonArray() ? element.getAsJsonArray() : null;
    }

    // ==================== 原始值读取（缺失/类型不对 → 默认值） ====================

    public static String optString(JsonObject object, String key, String fallback) {
        JsonElement element = object.get(key);
        // Numbers, booleans, arrays and objects all return the fallback without a warning, unlike
        // the typed readers below.
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()) {
            return fallback;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        return primitive.isString() ? primitive.getAsString() : fallback;
    }

    public static boolean optBool(JsonObject object, String key, boolean fallback, Warnings warnings, String where) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        // Only a JSON boolean is accepted; the string "true" or the number 1 gives the fallback
        // plus a warning.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isBoolean()) {
            return element.getAsBoolean();
        }
        warnings.add(where + ": \"" + key + "\" 需要布尔值，实际是 " + element + "（按 " + fallback + " 处理）");
        return fallback;
    }

    public static float optFloat(JsonObject object, String key, float fallback, Warnings warnings, String where) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        // A numeric string such as "1.5" is not a number primitive, so it yields the fallback and
        // a warning.
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsFloat();
        }
        warnings.add(where + ": \"" + key + "\" 需要数字，实际是 " + element + "（按 " + fallback + " 处理）");
        return fallback;
    }

    public static int optInt(JsonObject object, String key, int fallback, Warnings warnings, String where) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsInt();
        }
        warnings.add(where + ": \"" + key + "\" 需要整数，实际是 " + element + "（按 " + fallback + " 处理）");
        return fallback;
    }

    public static double optDouble(JsonObject object, String key, double fallback, Warnings warnings, String where) {
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsDouble();
        }
        warnings.add(where + ": \"" + key + "\" 需要数字，实际是 " + element + "（按 " + fallback + " 处理）");
        return fallback;
    }

    /** 读取资源位置字段；格式非法记一次警告并视为 null */
    public static ResourceLocation optId(JsonObject object, String key, Warnings warnings, String where) {
        // A missing or non-string value returns null silently; the label passed on becomes
        // where.key, for example rules[0].sound.
        String raw = optString(object, key, null);
        if (raw == null) {
            return null;
        }
        return parseId(raw, warnings, where + "." + key);
    }

    public static ResourceLocation parseId(String raw, Warnings warnings, String where) {
        // Null, empty or whitespace-only input returns null without a warning; other input is
        // trimmed first, so " a:b " is parsed as a:b.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        ResourceLocation id = ResourceLocation.m_135820_(raw.trim());
        // A null result is recorded as a warning and returned as null, so callers must check for
        // null in both the blank and the invalid case.
        if (id == null) {
            warnings.add(where + ": \"" + raw + "\" 不是合法的资源位置（应为 namespace:path）");
        }
        return id;
    }

    /** 读取字符串或字符串数组（容错：单个非字符串项跳过并记警告） */
    public static List<String> optStringList(JsonObject object, String key, Warnings warnings, String where) {
        // Always returns a new list: empty when the key is missing or null, one element for a
        // single string, otherwise the string items of an array, so ["a", 3, "b"] gives [a, b]
        // with one warning.
        List<String> out = new ArrayList<>();
        JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return out;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            out.add(element.getAsString());
            return out;
        }
        JsonArray array = asArray(element);
        if (array == null) {
            warnings.add(where + ": \"" + key + "\" 需要字符串或字符串数组，实际是 " + element);
            return out;
        }
        for (JsonElement item : array) {
            if (item != null && item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                out.add(item.getAsString());
            } else {
                warnings.add(where + ": \"" + key + "\" 里的 " + item + " 不是字符串，已忽略");
            }
        }
        return out;
    }
}
