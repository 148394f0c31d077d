/*
 * Edits JSON trees in place by dotted path, where a step may carry an array index such as
 * "Segments[0].LaserOrigin". The step method resolves every step except the last. patchByPath then
 * writes a Vec3 as a three-element array, either under an object key or over an existing array
 * element. patchJsonByPath, and the string and boolean wrappers built on it, write any element
 * under an object key only. Missing intermediate containers are never created; those writes return
 * false and leave the tree unchanged.
 */
package LOL_141.sbw_addition.compat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.minecraft.world.phys.Vec3;

/**
 * ShotPos 编辑器的 JSON 点路径读写工具。
 * 路径语法：点分隔，数组下标用 [i]（如 {@code "Segments[0].LaserOrigin"}）。
 * <ul>
 *   <li>{@link #patchByPath}：把指定路径替换为给定坐标</li>
 *   <li>{@link #patchJsonByPath}：把指定对象键替换为任意 JSON</li>
 *   <li>{@link #vecToJson}：{@link Vec3} → {@code [x,y,z]} JsonArray</li>
 * </ul>
 */
public final class ShotPosJson {

    private ShotPosJson() {}

    /**
     * 按点路径把 {@code root} 中对应坐标替换为 {@code value}。成功返回 true。
     * 路径缺失、索引越界、目标不是数组等情况均返回 false 且不修改。
     */
    public static boolean patchByPath(JsonObject root, String path, Vec3 value) {
        if (root == null || path == null || path.isEmpty()) return false;
        // split drops trailing empty pieces, so a path made only of dots gives zero steps and is
        // rejected below. An empty middle piece such as "a..b" resolves to the current element and
        // acts as a no-op.
        String[] steps = path.split("\\.");
        if (steps.length == 0) return false;

        // 导航到最后一个"步骤"的容器
        JsonElement cur = root;
        // Stops one short of the end so the last step can be written rather than read. For
        // "Segments[0].LaserOrigin", this loop resolves Segments, then index 0.
        for (int i = 0; i < steps.length - 1; i++) {
            cur = step(cur, steps[i]);
            if (cur == null) return false;
        }

        String last = steps[steps.length - 1];
        int lb = last.indexOf('[');
        if (lb < 0) {
            // 最后一步是对象键
            if (cur instanceof JsonObject o) {
                // add replaces any existing value under the key, or creates the key if absent.
                o.add(last, vecToJson(value));
                return true;
            }
            return false;
        }

        // 最后一步是 arr[i]：定位数组，替换其中元素为新坐标
        String key = last.substring(0, lb);
        // With an empty key, as in a last step "[2]", the current element itself must be the
        // array.
        JsonElement container = key.isEmpty() ? cur : step(cur, key);
        if (container instanceof JsonArray arr) {
            int rb = last.indexOf(']', lb);
            if (rb < 0) return false;
            int idx;
            try {
                idx = Integer.parseInt(last.substring(lb + 1, rb));
            } catch (NumberFormatException e) {
                return false;
            }
            // Only an existing element can be replaced; an index equal to size is rejected rather
            // than appended.
            if (idx < 0 || idx >= arr.size()) return false;
            arr.set(idx, vecToJson(value));
            return true;
        }
        return false;
    }

    /** 单个路径分量取值：{@code key} 或 {@code key[i]}。 */
    private static JsonElement step(JsonElement cur, String token) {
        int lb = token.indexOf('[');
        String key = lb < 0 ? token : token.substring(0, lb);
        // An empty key returns the current element, which lets a token like "[1]" index directly
        // into an array reached by the previous step.
        JsonElement v = key.isEmpty() ? cur : (cur instanceof JsonObject o ? o.get(key) : null);
        if (v == null) return null;
        if (lb >= 0) {
            int rb = token.indexOf(']', lb);
            if (rb < 0) return null;
            int idx;
            try {
                idx = Integer.parseInt(token.substring(lb + 1, rb));
            } catch (NumberFormatException e) {
                return null;
            }
            // Asking for an index on something that is not an array, or out of range, yields null;
            // callers treat that as a missing path.
            if (v instanceof JsonArray arr && idx >= 0 && idx < arr.size()) return arr.get(idx);
            return null;
        }
        return v;
    }

    /** 按点路径把字符串字段替换为 {@code value}；{@code value} 为 null 时不写入。 */
    public static boolean patchStringByPath(JsonObject root, String path, String value) {
        // A null value short-circuits to false before a JsonPrimitive is constructed.
        return value != null && patchPrimitiveByPath(root, path, new JsonPrimitive(value));
    }

    /** 按点路径把布尔字段替换为 {@code value}。 */
    public static boolean patchBooleanByPath(JsonObject root, String path, boolean value) {
        return patchPrimitiveByPath(root, path, new JsonPrimitive(value));
    }

    private static boolean patchPrimitiveByPath(JsonObject root, String path, JsonElement value) {
        return patchJsonByPath(root, path, value);
    }

    /**
     * 按点路径把 {@code path} 最后一个键的值替换为任意 JSON 元素（用 {@link JsonObject#add}）。
     * 只用于对象键（最后一步不带 {@code [i]}）；中间路径缺失或父容器不是对象时返回 false。
     * 返回 true 表示已写入。
     *
     * <p>典型用法：{@code patchJsonByPath(root, "Animations.new", newAnimObj)}。
     */
    public static boolean patchJsonByPath(JsonObject root, String path, JsonElement value) {
        if (root == null || path == null || path.isEmpty()) return false;
        String[] steps = path.split("\\.");
        if (steps.length == 0) return false;

        // 导航到最后一个步骤的父容器。
        JsonElement cur = root;
        for (int i = 0; i < steps.length - 1; i++) {
            JsonElement next = step(cur, steps[i]);
            if (next == null) return false;   // 中间路径缺失不自动创建
            cur = next;
        }

        String last = steps[steps.length - 1];
        // Array slots are not written here; patchByPath handles those.
        if (last.indexOf('[') >= 0) return false; // 不支持数组下标写入
        if (cur instanceof JsonObject o) {
            o.add(last, value);
            return true;
        }
        return false;
    }

    /** {@link Vec3} → {@code [x,y,z]} 三元素 JsonArray。 */
    public static JsonArray vecToJson(Vec3 v) {
        JsonArray xyz = new JsonArray();
        // Components are appended as numbers in the order f_82479_, f_82480_, f_82481_, giving the
        // [x,y,z] layout that patchByPath writes.
        xyz.add(v.f_82479_);
        xyz.add(v.f_82480_);
        xyz.add(v.f_82481_);
        return xyz;
    }
}
