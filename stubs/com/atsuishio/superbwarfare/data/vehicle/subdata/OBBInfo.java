// Stand-in for Superb Warfare's OBBInfo: one oriented hit-box definition of a vehicle JSON ("OBB" entry), kept with its raw JSON.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

import com.atsuishio.superbwarfare.tools.JsonHelper;
import com.atsuishio.superbwarfare.tools.OBB;
import com.google.gson.JsonObject;
import net.minecraft.world.phys.Vec3;

public class OBBInfo {
    private final JsonObject raw;
    private Vec3 position, size, customRotate;
    private String rotation, transform;
    private OBB.Part part;

    public OBBInfo(JsonObject json) {
        raw = json == null ? new JsonObject() : json.deepCopy();
        position = JsonHelper.vec3(raw.get("Position"), Vec3.f_82478_);
        size = JsonHelper.vec3(raw.get("Size"), new Vec3(0.5, 0.5, 0.5));
        customRotate = JsonHelper.vec3(raw.get("CustomRotate"), Vec3.f_82478_);
        rotation = JsonHelper.str(raw, "Rotation", "Default");
        transform = JsonHelper.str(raw, "Transform", "Vehicle");
        part = OBB.Part.fromName(JsonHelper.str(raw, "Part", "Body"));
    }

    public Vec3 getPosition() { return position; }
    public void setPosition(Vec3 v) { position = v; }
    public Vec3 getSize() { return size; }
    public void setSize(Vec3 v) { size = v; }
    public Vec3 getCustomRotate() { return customRotate; }
    public void setCustomRotate(Vec3 v) { customRotate = v; }
    public String getRotation() { return rotation; }
    public void setRotation(String s) { rotation = s; }
    public String getTransform() { return transform; }
    public void setTransform(String s) { transform = s; }
    public OBB.Part getPart() { return part; }

    public JsonObject toJson() {
        JsonObject o = raw.deepCopy();
        JsonHelper.put(o, "Position", position);
        JsonHelper.put(o, "Size", size);
        JsonHelper.put(o, "CustomRotate", customRotate);
        o.addProperty("Rotation", rotation);
        o.addProperty("Transform", transform);
        o.addProperty("Part", part.jsonName());
        return o;
    }
}
