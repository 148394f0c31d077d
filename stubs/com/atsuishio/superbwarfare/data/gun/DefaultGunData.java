// Stand-in for Superb Warfare's DefaultGunData: a weapon's static definition, read from its "Weapons" JSON entry.
package com.atsuishio.superbwarfare.data.gun;

import com.atsuishio.superbwarfare.tools.JsonHelper;
import com.google.gson.JsonObject;

public class DefaultGunData {
    private final JsonObject json;
    private final ShootPos shootPos;

    public DefaultGunData(JsonObject json) {
        this.json = json == null ? new JsonObject() : json;
        this.shootPos = this.json.get("ShootPos") instanceof JsonObject sp ? new ShootPos(sp) : null;
    }

    /** Muzzle data, null when the entry has no own "ShootPos". */
    public ShootPos getShootPos() { return shootPos; }
    public JsonObject json() { return json; }
    public float getDamage() { return (float) JsonHelper.num(json, "Damage", 10); }
    public float getVelocity() { return (float) JsonHelper.num(json, "Velocity", 5); }
    public float getGravity() { return (float) JsonHelper.num(json, "Gravity", 0.03); }
    public String getProjectile() { return JsonHelper.str(json, "Projectile", "superbwarfare:projectile"); }
}
