// Stand-in for Superb Warfare's ShootPos: a weapon's muzzle list ("ShootPos": Transform, Positions, Directions, BoundUpWithAmmoAmount).
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.tools.JsonHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class ShootPos {
    private String transform;
    private final List<Vec3> positions = new ArrayList<>();
    private final List<String> directions = new ArrayList<>();
    private boolean boundUpWithAmmoAmount;

    public ShootPos(JsonObject json) {
        transform = JsonHelper.str(json, "Transform", "Default");
        if (json != null && json.get("Positions") instanceof JsonArray a) {
            for (JsonElement e : a) {
                Vec3 v = JsonHelper.vec3(e, null);
                if (v != null) positions.add(v);
            }
        }
        if (json != null && json.get("Directions") instanceof JsonArray d) {
            for (JsonElement e : d) if (e != null && e.isJsonPrimitive()) directions.add(e.getAsString());
        }
        boundUpWithAmmoAmount = JsonHelper.bool(json, "BoundUpWithAmmoAmount", false);
    }

    public String getTransform() { return transform; }
    public void setTransform(String s) { transform = s; }
    /** The live, mutable list of muzzle positions (local to getTransform()). */
    public List<Vec3> getPositions() { return positions; }
    public boolean getBoundUpWithAmmoAmount() { return boundUpWithAmmoAmount; }

    public ShootPos copy() {
        return new ShootPos(toJson());
    }

    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("Transform", transform);
        JsonArray p = new JsonArray();
        positions.forEach(v -> p.add(JsonHelper.json(v)));
        o.add("Positions", p);
        if (!directions.isEmpty()) {
            JsonArray d = new JsonArray();
            directions.forEach(d::add);
            o.add("Directions", d);
        }
        o.addProperty("BoundUpWithAmmoAmount", boundUpWithAmmoAmount);
        return o;
    }
}
