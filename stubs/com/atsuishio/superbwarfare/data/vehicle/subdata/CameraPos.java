// Stand-in for Superb Warfare's CameraPos: a seat's camera ("CameraPos" object of a seat), kept with its raw JSON.
package com.atsuishio.superbwarfare.data.vehicle.subdata;

import com.atsuishio.superbwarfare.tools.JsonHelper;
import com.google.gson.JsonObject;
import net.minecraft.world.phys.Vec3;

public class CameraPos {
    private final JsonObject raw;
    private String transform;
    private Vec3 position, zoomPosition;
    private boolean useFixedCameraPos, useSimulate3P;

    public CameraPos() { this(null); }

    public CameraPos(JsonObject json) {
        raw = json == null ? new JsonObject() : json.deepCopy();
        transform = JsonHelper.str(raw, "Transform", "Vehicle");
        position = JsonHelper.vec3(raw.get("Position"), Vec3.f_82478_);
        zoomPosition = JsonHelper.vec3(raw.get("ZoomPosition"), null);
        useFixedCameraPos = JsonHelper.bool(raw, "UseFixedCameraPos", false);
        useSimulate3P = JsonHelper.bool(raw, "UseSimulate3P", false);
    }

    public String getTransform() { return transform; }
    public void setTransform(String s) { transform = s; }
    public Vec3 getPosition() { return position; }
    public void setPosition(Vec3 v) { position = v == null ? Vec3.f_82478_ : v; }
    public Vec3 getZoomPosition() { return zoomPosition; }
    public void setZoomPosition(Vec3 v) { zoomPosition = v; }
    public void setUseFixedCameraPos(boolean b) { useFixedCameraPos = b; }
    public void setUseSimulate3P(boolean b) { useSimulate3P = b; }

    public JsonObject toJson() {
        JsonObject o = raw.deepCopy();
        o.addProperty("Transform", transform);
        JsonHelper.put(o, "Position", position);
        JsonHelper.put(o, "ZoomPosition", zoomPosition);
        o.addProperty("UseFixedCameraPos", useFixedCameraPos);
        o.addProperty("UseSimulate3P", useSimulate3P);
        return o;
    }
}
