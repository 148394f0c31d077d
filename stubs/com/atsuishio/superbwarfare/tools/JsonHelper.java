// Stand-in for Superb Warfare's JSON helpers: reads and writes the vehicle-data value shapes ([x,y,z] arrays or {x,y,z} objects).
package com.atsuishio.superbwarfare.tools;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public final class JsonHelper {
    private JsonHelper() {}

    public static Vec3 vec3(JsonElement e, Vec3 def) {
        if (e instanceof JsonArray a && a.size() >= 3) return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
        if (e instanceof JsonObject o && o.has("x")) return new Vec3(num(o, "x", 0), num(o, "y", 0), num(o, "z", 0));
        return def;
    }

    public static Vec2 vec2(JsonElement e, Vec2 def) {
        if (e instanceof JsonArray a && a.size() >= 2) return new Vec2(a.get(0).getAsFloat(), a.get(1).getAsFloat());
        if (e instanceof JsonObject o && o.has("x")) return new Vec2((float) num(o, "x", 0), (float) num(o, "y", 0));
        return def;
    }

    public static JsonArray json(Vec3 v) {
        JsonArray a = new JsonArray();
        a.add(v.f_82479_);
        a.add(v.f_82480_);
        a.add(v.f_82481_);
        return a;
    }

    public static JsonArray json(Vec2 v) {
        JsonArray a = new JsonArray();
        a.add(v.f_82470_);
        a.add(v.f_82471_);
        return a;
    }

    public static double num(JsonObject o, String key, double def) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : def;
    }

    public static String str(JsonObject o, String key, String def) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : def;
    }

    public static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsBoolean() : def;
    }

    /** Sets or (for null) removes a vector member. */
    public static void put(JsonObject o, String key, Vec3 v) {
        if (v == null) o.remove(key); else o.add(key, json(v));
    }

    public static void put(JsonObject o, String key, Vec2 v) {
        if (v == null) o.remove(key); else o.add(key, json(v));
    }
}
