// Stand-in for Superb Warfare's SeatInfo: one seat of a vehicle JSON ("Seats" entry: Transform, Position, CameraPos, Weapons).
package com.atsuishio.superbwarfare.data.vehicle.subdata;

import com.atsuishio.superbwarfare.tools.JsonHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.Vec3;

public class SeatInfo {
    private final JsonObject raw;
    public String transform;
    private Vec3 position;
    private CameraPos cameraPos;
    private final List<String> weapons = new ArrayList<>();

    public SeatInfo(JsonObject json) {
        raw = json == null ? new JsonObject() : json.deepCopy();
        transform = JsonHelper.str(raw, "Transform", "Vehicle");
        position = JsonHelper.vec3(raw.get("Position"), Vec3.f_82478_);
        cameraPos = raw.get("CameraPos") instanceof JsonObject c ? new CameraPos(c) : null;
        if (raw.get("Weapons") instanceof JsonArray a) {
            for (JsonElement e : a) if (e != null && e.isJsonPrimitive()) weapons.add(e.getAsString());
        }
    }

    public Vec3 getPosition() { return position; }
    public void setPosition(Vec3 v) { position = v; }
    public CameraPos getCameraPos() { return cameraPos; }
    public void setCameraPos(CameraPos c) { cameraPos = c; }
    /** Names of the weapons (keys of the vehicle's "Weapons") this seat controls, live list. */
    public List<String> getWeapons() { return weapons; }

    public JsonObject toJson() {
        JsonObject o = raw.deepCopy();
        o.addProperty("Transform", transform);
        JsonHelper.put(o, "Position", position);
        if (cameraPos == null) o.remove("CameraPos"); else o.add("CameraPos", cameraPos.toJson());
        if (weapons.isEmpty() && !raw.has("Weapons")) o.remove("Weapons");
        else {
            JsonArray a = new JsonArray();
            weapons.forEach(a::add);
            o.add("Weapons", a);
        }
        return o;
    }
}
