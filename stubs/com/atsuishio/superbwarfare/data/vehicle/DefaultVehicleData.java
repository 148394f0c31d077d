// Stand-in for Superb Warfare's DefaultVehicleData: one vehicle type's data parsed from its JSON; mutable in place, toJson() re-serializes it.
package com.atsuishio.superbwarfare.data.vehicle;

import com.atsuishio.superbwarfare.data.gun.DefaultGunData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.EngineType;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.PartHealth;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.tools.JsonHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

public class DefaultVehicleData {
    private final String id;
    private final JsonObject raw;
    private float maxHealth, upStep, gravity, turretTurnSpeed, turretCustomPitch, rotateOffsetHeight, inertiaRotateRate;
    private int maxEnergy, repairCooldown, turretControllerIndex;
    private Vec2 turretYawRange, turretPitchRange;
    private Vec3 turretPos, barrelPos, passengerWeaponStationPos, passengerWeaponStationBarrelPos;
    private EngineType engineType;
    private JsonObject engineInfo;
    private PartHealth partHealth;
    private final List<SeatInfo> seats = new ArrayList<>();
    private final List<OBBInfo> obb = new ArrayList<>();
    private final Map<String, JsonObject> weapons = new LinkedHashMap<>();

    public DefaultVehicleData(String id, JsonObject json) {
        this.id = id;
        raw = json == null ? new JsonObject() : json.deepCopy();
        maxHealth = (float) JsonHelper.num(raw, "MaxHealth", 100);
        upStep = (float) JsonHelper.num(raw, "UpStep", 0.5);
        gravity = (float) JsonHelper.num(raw, "Gravity", 0.08);
        maxEnergy = (int) JsonHelper.num(raw, "MaxEnergy", 0);
        repairCooldown = (int) JsonHelper.num(raw, "RepairCooldown", 200);
        turretTurnSpeed = (float) JsonHelper.num(raw, "TurretTurnSpeed", 5);
        turretYawRange = JsonHelper.vec2(raw.get("TurretYawRange"), null);
        turretPitchRange = JsonHelper.vec2(raw.get("TurretPitchRange"), null);
        turretControllerIndex = (int) JsonHelper.num(raw, "TurretControllerIndex", 0);
        turretCustomPitch = (float) JsonHelper.num(raw, "TurretCustomPitch", 0);
        turretPos = JsonHelper.vec3(raw.get("TurretPos"), null);
        barrelPos = JsonHelper.vec3(raw.get("BarrelPos"), null);
        passengerWeaponStationPos = JsonHelper.vec3(raw.get("PassengerWeaponStationPos"), null);
        passengerWeaponStationBarrelPos = JsonHelper.vec3(raw.get("PassengerWeaponStationBarrelPos"), null);
        rotateOffsetHeight = (float) JsonHelper.num(raw, "RotateOffsetHeight", 0);
        inertiaRotateRate = (float) JsonHelper.num(raw, "InertiaRotateRate", 0);
        engineType = EngineType.fromName(JsonHelper.str(raw, "EngineType", "Empty"));
        engineInfo = raw.get("EngineInfo") instanceof JsonObject e ? e.deepCopy() : new JsonObject();
        partHealth = new PartHealth(raw.get("PartHealth") instanceof JsonObject p ? p : null);
        if (raw.get("Seats") instanceof JsonArray a) for (JsonElement e : a) if (e instanceof JsonObject o) seats.add(new SeatInfo(o));
        JsonElement obbEl = raw.get("OBB");
        if (obbEl instanceof JsonArray a) { for (JsonElement e : a) if (e instanceof JsonObject o) obb.add(new OBBInfo(o)); }
        else if (obbEl instanceof JsonObject o) obb.add(new OBBInfo(o));
        if (raw.get("Weapons") instanceof JsonObject w) {
            for (Map.Entry<String, JsonElement> e : w.entrySet()) {
                if (e.getValue() instanceof JsonObject o) weapons.put(e.getKey(), o.deepCopy());
            }
        }
    }

    public String getId() { return id; }
    public List<OBBInfo> getObb() { return obb; }
    public PartHealth getPartHealth() { return partHealth; }
    public List<SeatInfo> seats() { return seats; }

    /** Weapon name -> definition, built from the raw "Weapons" entries on each call. */
    public Map<String, DefaultGunData> weapons() {
        Map<String, DefaultGunData> out = new LinkedHashMap<>();
        weapons.forEach((k, v) -> out.put(k, new DefaultGunData(v)));
        return out;
    }

    public EngineType getEngineType() { return engineType; }
    public JsonObject getEngineInfo() { return engineInfo; }
    public float getMaxHealth() { return maxHealth; }
    public float getUpStep() { return upStep; }
    public float getGravity() { return gravity; }
    public int getRepairCooldown() { return repairCooldown; }
    public float getTurretTurnSpeed() { return turretTurnSpeed; }
    public Vec2 getTurretYawRange() { return turretYawRange; }
    public Vec2 getTurretPitchRange() { return turretPitchRange; }
    public int getTurretControllerIndex() { return turretControllerIndex; }
    public Vec3 getTurretPos() { return turretPos; }
    public void setTurretPos(Vec3 v) { turretPos = v; }
    public Vec3 getBarrelPos() { return barrelPos; }
    public void setBarrelPos(Vec3 v) { barrelPos = v; }
    public Vec3 getPassengerWeaponStationPos() { return passengerWeaponStationPos; }
    public void setPassengerWeaponStationPos(Vec3 v) { passengerWeaponStationPos = v; }
    public Vec3 getPassengerWeaponStationBarrelPos() { return passengerWeaponStationBarrelPos; }
    public void setPassengerWeaponStationBarrelPos(Vec3 v) { passengerWeaponStationBarrelPos = v; }

    /** The current data with the vehicle JSON key names; unknown keys of the source JSON are kept. */
    public JsonObject toJson() {
        JsonObject o = raw.deepCopy();
        o.addProperty("MaxHealth", maxHealth);
        o.addProperty("UpStep", upStep);
        o.addProperty("Gravity", gravity);
        o.addProperty("MaxEnergy", maxEnergy);
        o.addProperty("RepairCooldown", repairCooldown);
        o.addProperty("TurretTurnSpeed", turretTurnSpeed);
        JsonHelper.put(o, "TurretYawRange", turretYawRange);
        JsonHelper.put(o, "TurretPitchRange", turretPitchRange);
        o.addProperty("TurretControllerIndex", turretControllerIndex);
        o.addProperty("TurretCustomPitch", turretCustomPitch);
        JsonHelper.put(o, "TurretPos", turretPos);
        JsonHelper.put(o, "BarrelPos", barrelPos);
        JsonHelper.put(o, "PassengerWeaponStationPos", passengerWeaponStationPos);
        JsonHelper.put(o, "PassengerWeaponStationBarrelPos", passengerWeaponStationBarrelPos);
        o.addProperty("RotateOffsetHeight", rotateOffsetHeight);
        o.addProperty("InertiaRotateRate", inertiaRotateRate);
        o.addProperty("EngineType", engineType.name());
        o.add("EngineInfo", engineInfo.deepCopy());
        o.add("PartHealth", partHealth.toJson());
        JsonArray s = new JsonArray();
        seats.forEach(seat -> s.add(seat.toJson()));
        o.add("Seats", s);
        JsonArray b = new JsonArray();
        obb.forEach(box -> b.add(box.toJson()));
        o.add("OBB", b);
        JsonObject w = new JsonObject();
        weapons.forEach((k, v) -> w.add(k, v.deepCopy()));
        o.add("Weapons", w);
        return o;
    }
}
