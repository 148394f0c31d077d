// Stand-in for Superb Warfare's PartHealth: per-part max health of a vehicle type ("PartHealth" object; 0 = part absent).
package com.atsuishio.superbwarfare.data.vehicle.subdata;

import com.atsuishio.superbwarfare.tools.JsonHelper;
import com.google.gson.JsonObject;

public class PartHealth {
    private final JsonObject raw;
    private float turret, leftWheel, rightWheel, mainEngine, subEngine;

    public PartHealth(JsonObject json) {
        raw = json == null ? new JsonObject() : json.deepCopy();
        turret = (float) JsonHelper.num(raw, "Turret", 0);
        leftWheel = (float) JsonHelper.num(raw, "LeftWheel", 0);
        rightWheel = (float) JsonHelper.num(raw, "RightWheel", 0);
        mainEngine = (float) JsonHelper.num(raw, "MainEngine", 0);
        subEngine = (float) JsonHelper.num(raw, "SubEngine", 0);
    }

    public float getTurret() { return turret; }
    public float getLeftWheel() { return leftWheel; }
    public float getRightWheel() { return rightWheel; }
    public float getMainEngine() { return mainEngine; }
    public float getSubEngine() { return subEngine; }
    public void setTurret(float v) { turret = v; }
    public void setLeftWheel(float v) { leftWheel = v; }
    public void setRightWheel(float v) { rightWheel = v; }
    public void setMainEngine(float v) { mainEngine = v; }
    public void setSubEngine(float v) { subEngine = v; }

    public JsonObject toJson() {
        JsonObject o = raw.deepCopy();
        o.addProperty("Turret", turret);
        o.addProperty("LeftWheel", leftWheel);
        o.addProperty("RightWheel", rightWheel);
        o.addProperty("MainEngine", mainEngine);
        o.addProperty("SubEngine", subEngine);
        return o;
    }
}
