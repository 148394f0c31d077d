// Stand-in for Superb Warfare's VehicleEntity: data-driven vehicle base (pivots, world OBBs, seats, guns, health and part health, engines, turret).
package com.atsuishio.superbwarfare.entity.vehicle.base;

import com.atsuishio.superbwarfare.data.gun.DefaultGunData;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.VehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.CameraPos;
import com.atsuishio.superbwarfare.data.vehicle.subdata.OBBInfo;
import com.atsuishio.superbwarfare.data.vehicle.subdata.PartHealth;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.OBBEntity;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.tools.OBB;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4d;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector4d;

public abstract class VehicleEntity extends Entity implements OBBEntity {
    /** Passive body repair per tick, as a fraction of max health, once the repair cooldown ran out. */
    public static final float PASSIVE_REPAIR_RATE = 0.0025F;
    /** Part-health regeneration per tick, as a fraction of the part's max health. */
    public static final float PART_REGEN_RATE = 0.0025F;
    /** Turret turn speed multiplier while the turret is destroyed. */
    public static final float DAMAGED_TURRET_SPEED_FACTOR = 0.2F;

    private final VehicleData data = new VehicleData(this);
    private final Map<String, Function<Float, Matrix4d>> positionTransform = new LinkedHashMap<>();
    private final Map<String, Function<Float, Quaterniond>> rotationTransform = new LinkedHashMap<>();
    private Map<String, GunData> gunDataMapCache;
    private Set<String> gunDataMapWeaponKeys;
    private final List<OBB> obbs = new ArrayList<>();
    private JsonObject engineInfo;
    private final Map<Integer, Integer> selectedWeapon = new HashMap<>();

    private float health, turretHealth, leftWheelHealth, rightWheelHealth, mainEngineHealth, subEngineHealth;
    public int repairCooldownTimer;
    private boolean leftInputDown, rightInputDown, forwardInputDown, backInputDown, upInputDown, downInputDown;
    private float power, leftTrack, rightTrack, leftWheelRot, rightWheelRot;
    private float turretYRot, turretXRot, gunYRot, gunXRot, turretYRotO, turretXRotO, gunYRotO, gunXRotO;

    protected VehicleEntity(EntityType<?> type, Level level) {
        super(type, level);
        initTransforms();
        resetHealth();
        initOBB();
    }

    // ---- data ----
    public VehicleData data() { return data; }
    public DefaultVehicleData computed() { return data.compute(); }
    public List<OBBInfo> getObb() { return computed().getObb(); }

    public JsonObject getEngineInfo() {
        if (engineInfo == null) engineInfo = computed().getEngineInfo();
        return engineInfo;
    }

    public void setEngineInfo(JsonObject info) { engineInfo = info; }

    public float engineFloat(String key, float def) {
        JsonElement e = getEngineInfo().get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsFloat() : def;
    }

    /** EngineInfo.MaxPower: the top engine power (blocks per tick at full throttle). */
    public float getMaxPower() { return engineFloat("MaxPower", 0.5F); }

    // ---- transforms ----
    private void initTransforms() {
        positionTransform.put("Vehicle", pt -> new Matrix4d().translate(lerpPos(pt)).rotate(vehicleRotation(pt, true)));
        positionTransform.put("VehicleFlat", pt -> new Matrix4d().translate(lerpPos(pt)).rotate(vehicleRotation(pt, false)));
        positionTransform.put("Default", pt -> getTransformFromString("Vehicle", pt));
        positionTransform.put("Turret", this::turretTransform);
        positionTransform.put("Barrel", pt -> turretTransform(pt).translate(vec(computed().getBarrelPos())).rotateX(Math.toRadians(lerp(pt, turretXRotO, turretXRot))));
        positionTransform.put("WeaponStation", this::stationTransform);
        positionTransform.put("WeaponStationBarrel", pt -> stationTransform(pt).translate(vec(computed().getPassengerWeaponStationBarrelPos())).rotateX(Math.toRadians(lerp(pt, gunXRotO, gunXRot))));
        rotationTransform.put("Vehicle", pt -> vehicleRotation(pt, true));
        rotationTransform.put("VehicleFlat", pt -> vehicleRotation(pt, false));
        rotationTransform.put("Turret", this::turretRotation);
        rotationTransform.put("Barrel", pt -> turretRotation(pt).rotateX(Math.toRadians(lerp(pt, turretXRotO, turretXRot))));
        rotationTransform.put("WeaponStation", this::stationRotation);
        rotationTransform.put("WeaponStationBarrel", pt -> stationRotation(pt).rotateX(Math.toRadians(lerp(pt, gunXRotO, gunXRot))));
    }

    private static Vector3d vec(Vec3 v) { return v == null ? new Vector3d() : new Vector3d(v.f_82479_, v.f_82480_, v.f_82481_); }
    private static float lerp(float pt, float a, float b) { return a + (b - a) * pt; }

    private Vector3d lerpPos(float pt) {
        return new Vector3d(f_19854_ + (m_20185_() - f_19854_) * pt, f_19855_ + (m_20186_() - f_19855_) * pt, f_19856_ + (m_20189_() - f_19856_) * pt);
    }

    private Quaterniond vehicleRotation(float pt, boolean withPitch) {
        Quaterniond q = new Quaterniond().rotateY(-Math.toRadians(m_5686_(pt)));
        return withPitch ? q.rotateX(Math.toRadians(m_5675_(pt))) : q;
    }

    private Matrix4d turretTransform(float pt) {
        Matrix4d m = getTransformFromString("Vehicle", pt);
        Vec3 pos = computed().getTurretPos();
        return pos == null ? m : m.translate(vec(pos)).rotateY(-Math.toRadians(lerp(pt, turretYRotO, turretYRot)));
    }

    private Quaterniond turretRotation(float pt) {
        Quaterniond q = vehicleRotation(pt, true);
        return computed().getTurretPos() == null ? q : q.rotateY(-Math.toRadians(lerp(pt, turretYRotO, turretYRot)));
    }

    private Matrix4d stationTransform(float pt) {
        Vec3 pos = computed().getPassengerWeaponStationPos();
        if (pos == null) return turretTransform(pt);
        return getTransformFromString("Vehicle", pt).translate(vec(pos)).rotateY(-Math.toRadians(lerp(pt, gunYRotO, gunYRot)));
    }

    private Quaterniond stationRotation(float pt) {
        if (computed().getPassengerWeaponStationPos() == null) return turretRotation(pt);
        return vehicleRotation(pt, true).rotateY(-Math.toRadians(lerp(pt, gunYRotO, gunYRot)));
    }

    /** Local-to-world matrix of a named transform ("Vehicle" for blank names); null for an unknown name. */
    public Matrix4d getTransformFromString(String name, float partialTicks) {
        Function<Float, Matrix4d> f = positionTransform.get(name == null || name.isBlank() ? "Vehicle" : name);
        return f == null ? null : f.apply(partialTicks);
    }

    /** World rotation of a named rotation; "Default", blank and unknown names give the vehicle's rotation. */
    public Quaterniond getRotationFromString(String name, float partialTicks) {
        Function<Float, Quaterniond> f = rotationTransform.get(name == null ? "" : name);
        return f == null ? vehicleRotation(partialTicks, true) : f.apply(partialTicks);
    }

    public Vector4d transformPosition(Matrix4d transform, double x, double y, double z) {
        return transform.transform(new Vector4d(x, y, z, 1.0));
    }

    // ---- OBBs ----
    private void initOBB() {
        obbs.clear();
        for (OBBInfo info : getObb()) obbs.add(new OBB(new Vector3d(), new Vector3d(), new Quaterniond(), info.getPart()));
        updateOBB();
    }

    /** Recomputes the world boxes from getObb(): center through the box's Transform, axes from its Rotation then CustomRotate Y, X, Z. */
    public void updateOBB() {
        List<OBBInfo> infos = getObb();
        if (infos.size() != obbs.size()) {
            initOBB();
            return;
        }
        for (int i = 0; i < infos.size(); i++) {
            OBBInfo info = infos.get(i);
            Matrix4d m = getTransformFromString(info.getTransform(), 1.0F);
            if (m == null) m = getTransformFromString("Vehicle", 1.0F);
            Vec3 p = info.getPosition(), s = info.getSize(), r = info.getCustomRotate();
            Quaterniond q = new Quaterniond(getRotationFromString(info.getRotation(), 1.0F))
                    .rotateY(Math.toRadians(r.f_82480_)).rotateX(Math.toRadians(r.f_82479_)).rotateZ(Math.toRadians(r.f_82481_));
            OBB box = obbs.get(i);
            box.update(m.transformPosition(vec(p)), new Vector3d(Math.abs(s.f_82479_), Math.abs(s.f_82480_), Math.abs(s.f_82481_)), q);
            box.part = info.getPart();
        }
    }

    @Override
    public List<OBB> getOBBs() { return obbs; }

    /** The collision box (part COLLISION), or null when the vehicle has none. */
    public OBB getCollisionOBB() {
        for (OBB box : obbs) if (box.part == OBB.Part.COLLISION) return box;
        return null;
    }

    /** Forge's step height: the data's UpStep. */
    public float getStepHeight() {
        return computed().getUpStep();
    }

    // ---- seats and weapons ----
    public int getSeatIndex(Entity passenger) { return m_20197_().indexOf(passenger); }

    public Entity getNthEntity(int seat) {
        List<Entity> list = m_20197_();
        return seat >= 0 && seat < list.size() ? list.get(seat) : null;
    }

    public Map<String, GunData> getGunDataMap() {
        Map<String, DefaultGunData> defs = computed().weapons();
        if (gunDataMapCache == null || gunDataMapWeaponKeys == null || !gunDataMapWeaponKeys.equals(defs.keySet())) {
            Map<String, GunData> map = new LinkedHashMap<>();
            defs.forEach((name, def) -> map.put(name, new GunData(this, name, def)));
            gunDataMapCache = map;
            gunDataMapWeaponKeys = new LinkedHashSet<>(defs.keySet());
        }
        return gunDataMapCache;
    }

    /** The selected weapon of that passenger's seat, or null. */
    public GunData getGunData(Entity passenger) {
        int seat = getSeatIndex(passenger);
        List<SeatInfo> seats = computed().seats();
        if (seat < 0 || seat >= seats.size()) return null;
        List<String> names = seats.get(seat).getWeapons();
        if (names.isEmpty()) return null;
        return getGunDataMap().get(names.get(Math.floorMod(selectedWeapon.getOrDefault(seat, 0), names.size())));
    }

    /** World muzzle position of the passenger's weapon, or null without one. */
    public Vec3 getShootPos(Entity passenger, float partialTicks) {
        GunData gun = getGunData(passenger);
        ShootPos sp = gun == null ? null : gun.get(GunProp.SHOOT_POS);
        return sp == null || sp.getPositions().isEmpty() ? null : gun.firePosition(partialTicks);
    }

    /** Fires the passenger's weapon: one SBW projectile from the next muzzle along the muzzle transform's forward axis. */
    public boolean vehicleShoot(Entity shooter) {
        GunData gun = getGunData(shooter);
        if (gun == null || m_9236_().m_5776_()) return false;
        ShootPos sp = gun.get(GunProp.SHOOT_POS);
        Vec3 from = gun.firePosition(1.0F);
        Vector3d dir = getRotationFromString(sp == null ? "Barrel" : sp.getTransform(), 1.0F).transform(new Vector3d(0, 0, 1));
        ProjectileEntity projectile = ProjectileEntity.create(m_9236_(), gun.data().getProjectile());
        projectile.m_5602_(shooter);
        projectile.setGunItemId("superbwarfare:vehicle_gun");
        projectile.setDamage(gun.data().getDamage());
        projectile.setGravity(gun.data().getGravity());
        projectile.m_6034_(from.f_82479_, from.f_82480_, from.f_82481_);
        projectile.m_146867_();
        projectile.m_6686_(dir.x, dir.y, dir.z, gun.data().getVelocity(), 0.0F);
        gun.cycle();
        return m_9236_().m_7967_(projectile);
    }

    /** Camera position of a passenger: its seat's CameraPos (ZoomPosition while zooming) in that transform, else its eyes. */
    public Vec3 getCameraPosition(Entity passenger, float partialTicks, boolean zoom) {
        Vec3 pos = passenger.m_20299_(partialTicks);
        int seat = getSeatIndex(passenger);
        List<SeatInfo> seats = computed().seats();
        CameraPos cam = seat >= 0 && seat < seats.size() ? seats.get(seat).getCameraPos() : null;
        if (cam != null) {
            Vec3 local = zoom && cam.getZoomPosition() != null ? cam.getZoomPosition() : cam.getPosition();
            Matrix4d m = getTransformFromString(cam.getTransform(), partialTicks);
            if (m != null) {
                Vector4d w = transformPosition(m, local.f_82479_, local.f_82480_, local.f_82481_);
                pos = new Vec3(w.x, w.y, w.z);
            }
        }
        return pos;
    }

    // ---- health ----
    public void resetHealth() {
        DefaultVehicleData d = computed();
        PartHealth ph = d.getPartHealth();
        health = d.getMaxHealth();
        turretHealth = ph.getTurret();
        leftWheelHealth = ph.getLeftWheel();
        rightWheelHealth = ph.getRightWheel();
        mainEngineHealth = ph.getMainEngine();
        subEngineHealth = ph.getSubEngine();
    }

    public float getHealth() { return health; }
    public void setHealth(float v) { health = Math.max(0, Math.min(getMaxHealth(), v)); }
    public float getMaxHealth() { return computed().getMaxHealth(); }

    public void heal(float amount) {
        if (amount > 0) health = Math.min(getMaxHealth(), health + amount);
    }

    public float getTurretHealth() { return turretHealth; }
    public float getLeftWheelHealth() { return leftWheelHealth; }
    public float getRightWheelHealth() { return rightWheelHealth; }
    public float getMainEngineHealth() { return mainEngineHealth; }
    public float getSubEngineHealth() { return subEngineHealth; }
    public void setTurretHealth(float v) { turretHealth = v; }
    public void setLeftWheelHealth(float v) { leftWheelHealth = v; }
    public void setRightWheelHealth(float v) { rightWheelHealth = v; }
    public void setMainEngineHealth(float v) { mainEngineHealth = v; }
    public void setSubEngineHealth(float v) { subEngineHealth = v; }
    public float getTurretMaxHealth() { return computed().getPartHealth().getTurret(); }
    public float getLeftWheelMaxHealth() { return computed().getPartHealth().getLeftWheel(); }
    public float getRightWheelMaxHealth() { return computed().getPartHealth().getRightWheel(); }
    public float getMainEngineMaxHealth() { return computed().getPartHealth().getMainEngine(); }
    public float getSubEngineMaxHealth() { return computed().getPartHealth().getSubEngine(); }
    public boolean getTurretDamaged() { return getTurretMaxHealth() > 0 && turretHealth <= 0; }
    public boolean getLeftWheelDamaged() { return getLeftWheelMaxHealth() > 0 && leftWheelHealth <= 0; }
    public boolean getRightWheelDamaged() { return getRightWheelMaxHealth() > 0 && rightWheelHealth <= 0; }
    public boolean getMainEngineDamaged() { return getMainEngineMaxHealth() > 0 && mainEngineHealth <= 0; }

    /** Hurt: the body loses the amount, and the part the direct attacker last hit (sbw$getCurrentHitPart) loses it too. */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (m_9236_().m_5776_() || m_213877_() || !(amount > 0)) return false;
        Entity direct = source.m_7640_();
        OBB.Part part = direct == null ? null : direct.sbw$getCurrentHitPart();
        if (part != null) {
            switch (part) {
                case TURRET -> turretHealth = Math.max(0, turretHealth - amount);
                case WHEEL_LEFT -> leftWheelHealth = Math.max(0, leftWheelHealth - amount);
                case WHEEL_RIGHT -> rightWheelHealth = Math.max(0, rightWheelHealth - amount);
                case MAIN_ENGINE -> mainEngineHealth = Math.max(0, mainEngineHealth - amount);
                case SUB_ENGINE -> subEngineHealth = Math.max(0, subEngineHealth - amount);
                default -> { }
            }
        }
        health = Math.max(0, health - amount);
        repairCooldownTimer = computed().getRepairCooldown();
        if (health <= 0) m_146870_();
        return true;
    }

    /** Regenerates every part toward its max health. */
    public void partHealthRegen() {
        PartHealth max = computed().getPartHealth();
        turretHealth = regen(turretHealth, max.getTurret());
        leftWheelHealth = regen(leftWheelHealth, max.getLeftWheel());
        rightWheelHealth = regen(rightWheelHealth, max.getRightWheel());
        mainEngineHealth = regen(mainEngineHealth, max.getMainEngine());
        subEngineHealth = regen(subEngineHealth, max.getSubEngine());
    }

    private static float regen(float v, float max) { return v < max ? Math.min(max, v + PART_REGEN_RATE * max) : v; }

    // ---- input and engine state ----
    public boolean leftInputDown() { return leftInputDown; }
    public boolean rightInputDown() { return rightInputDown; }
    public boolean forwardInputDown() { return forwardInputDown; }
    public boolean backInputDown() { return backInputDown; }
    public boolean upInputDown() { return upInputDown; }
    public boolean downInputDown() { return downInputDown; }
    public void setLeftInputDown(boolean b) { leftInputDown = b; }
    public void setRightInputDown(boolean b) { rightInputDown = b; }
    public void setForwardInputDown(boolean b) { forwardInputDown = b; }
    public void setBackInputDown(boolean b) { backInputDown = b; }

    /** Driver key bits: 0x01 left, 0x02 right, 0x04 forward, 0x08 back, 0x10 up (brake/ascend), 0x20 down (Shift). */
    public void applyKeys(short keys) {
        leftInputDown = (keys & 0x01) != 0;
        rightInputDown = (keys & 0x02) != 0;
        forwardInputDown = (keys & 0x04) != 0;
        backInputDown = (keys & 0x08) != 0;
        upInputDown = (keys & 0x10) != 0;
        downInputDown = (keys & 0x20) != 0;
    }

    public float getPower() { return power; }
    public void setPower(float v) { power = v; }
    public float getLeftTrack() { return leftTrack; }
    public float getRightTrack() { return rightTrack; }
    public void setLeftTrack(float v) { leftTrack = v; }
    public void setRightTrack(float v) { rightTrack = v; }
    public void setLeftWheelRot(float v) { leftWheelRot = v; }
    public void setRightWheelRot(float v) { rightWheelRot = v; }
    public float getTurretYRot() { return turretYRot; }
    public float getGunYRot() { return gunYRot; }

    // ---- tick ----
    @Override
    public void m_8119_() {
        super.m_8119_();
        turretYRotO = turretYRot;
        turretXRotO = turretXRot;
        gunYRotO = gunYRot;
        gunXRotO = gunXRot;
        if (!m_9236_().m_5776_()) {
            if (repairCooldownTimer > 0) repairCooldownTimer--;
            else if (health < getMaxHealth()) heal(PASSIVE_REPAIR_RATE * getMaxHealth());
            if (repairCooldownTimer == 0) partHealthRegen();
        }
        Entity gunner = getNthEntity(computed().getTurretControllerIndex());
        if (gunner != null && computed().getTurretPos() != null) adjustTurretAngle(gunner.m_20154_());
        switch (computed().getEngineType()) {
            case TRACK -> trackEngine();
            case WHEEL -> wheelEngine();
            case SHIP -> shipEngine();
            case HELICOPTER -> helicopterEngine();
            default -> power *= 0.9F;
        }
        Vec3 d = m_20184_();
        m_6034_(m_20185_() + d.f_82479_, m_20186_() + d.f_82480_, m_20189_() + d.f_82481_);
        updateOBB();
        positionPassengers();
    }

    /** Turns the turret toward a look direction, limited per tick by TurretTurnSpeed (reduced while the turret is destroyed). */
    public void adjustTurretAngle(Vec3 look) {
        float speed = computed().getTurretTurnSpeed();
        if (getTurretDamaged()) speed *= DAMAGED_TURRET_SPEED_FACTOR;
        float targetY = (float) -Math.toDegrees(Math.atan2(look.f_82479_, look.f_82481_)) - m_146908_();
        float targetX = (float) -Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, look.f_82480_))));
        turretYRot += clamp(wrap(targetY - turretYRot), speed);
        turretXRot += clamp(targetX - turretXRot, speed);
        Vec2 yaw = computed().getTurretYawRange(), pitch = computed().getTurretPitchRange();
        if (yaw != null) turretYRot = Math.max(yaw.f_82470_, Math.min(yaw.f_82471_, turretYRot));
        if (pitch != null) turretXRot = Math.max(pitch.f_82470_, Math.min(pitch.f_82471_, turretXRot));
    }

    private static float wrap(float deg) {
        float d = deg % 360.0F;
        if (d >= 180.0F) d -= 360.0F;
        if (d < -180.0F) d += 360.0F;
        return d;
    }

    private static float clamp(float v, float limit) { return Math.max(-limit, Math.min(limit, v)); }

    private static float approach(float v, float target, float step) {
        return v < target ? Math.min(target, v + step) : Math.max(target, v - step);
    }

    /** Throttle from W/S within +-maxPower (reverse scaled by MaxBackwardSpeedRate), hand brake on Space. */
    private void throttle(float maxPower) {
        float inc = engineFloat("Increment", 0.02F), dec = engineFloat("Decrement", 0.04F);
        if (forwardInputDown) power = Math.min(power + inc, maxPower);
        else if (backInputDown) power = Math.max(power - inc, -maxPower * engineFloat("MaxBackwardSpeedRate", 0.5F));
        else power = approach(power, 0, dec);
        if (upInputDown) power = approach(power, 0, dec * 2);
    }

    private void driveForward(float speed) {
        double yaw = Math.toRadians(m_146908_());
        m_20334_(-Math.sin(yaw) * speed, m_20184_().f_82480_, Math.cos(yaw) * speed);
    }

    private float steer(float rate) {
        float turn = leftInputDown ? -rate : rightInputDown ? rate : 0;
        m_146922_(m_146908_() + turn);
        return turn;
    }

    public void trackEngine() {
        if (m_146895_() == null) {
            power = approach(power, 0, engineFloat("Decrement", 0.04F));
            driveForward(power);
            return;
        }
        float maxPower = getMaxPower();
        throttle(maxPower);
        float turn = steer(engineFloat("SteeringSpeed", 3.0F));
        float rot = engineFloat("TrackRotSpeed", 1.0F);
        leftTrack += (power + turn * 0.01F) * rot;
        rightTrack += (power - turn * 0.01F) * rot;
        driveForward(power);
    }

    public void wheelEngine() {
        if (m_146895_() == null) {
            power = approach(power, 0, engineFloat("Decrement", 0.04F));
            driveForward(power);
            return;
        }
        float maxPower = getMaxPower();
        throttle(maxPower);
        if (Math.abs(power) > 0.001F) steer(engineFloat("SteeringSpeed", 3.0F) * Math.signum(power));
        float rot = engineFloat("WheelRotSpeed", 1.0F);
        leftWheelRot += power * rot;
        rightWheelRot += power * rot;
        driveForward(power);
    }

    public void shipEngine() {
        if (m_146895_() == null) {
            power *= 0.98F;
            driveForward(power);
            return;
        }
        float maxPower = getMaxPower();
        throttle(maxPower);
        steer(engineFloat("SteeringSpeed", 2.0F));
        driveForward(power);
    }

    public void helicopterEngine() {
        if (m_146895_() == null) {
            power *= 0.95F;
            m_20334_(m_20184_().f_82479_ * 0.9, -engineFloat("DownSpeed", 0.05F), m_20184_().f_82481_ * 0.9);
            return;
        }
        float lift = engineFloat("LiftSpeed", 0.1F);
        float vertical = upInputDown ? lift : downInputDown ? -lift : 0;
        power = forwardInputDown ? Math.min(power + 0.01F, engineFloat("Speed", 0.6F)) : backInputDown ? Math.max(power - 0.01F, -0.2F) : power * 0.98F;
        steer(engineFloat("YawSpeed", 3.0F));
        driveForward(power);
        m_20334_(m_20184_().f_82479_, vertical, m_20184_().f_82481_);
    }

    /** Moves each passenger to its seat's world position. */
    protected void positionPassengers() {
        List<Entity> list = m_20197_();
        List<SeatInfo> seats = computed().seats();
        for (int i = 0; i < list.size() && i < seats.size(); i++) {
            SeatInfo seat = seats.get(i);
            Matrix4d m = getTransformFromString(seat.transform, 1.0F);
            if (m == null) continue;
            Vector4d w = transformPosition(m, seat.getPosition().f_82479_, seat.getPosition().f_82480_, seat.getPosition().f_82481_);
            list.get(i).m_6034_(w.x, w.y, w.z);
        }
    }

    // ---- save ----
    @Override
    protected void m_7378_(CompoundTag tag) {
        if (tag.m_128441_("Health")) health = tag.m_128457_("Health");
        if (tag.m_128441_("TurretHealth")) turretHealth = tag.m_128457_("TurretHealth");
        if (tag.m_128441_("MainEngineHealth")) mainEngineHealth = tag.m_128457_("MainEngineHealth");
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", health);
        tag.m_128350_("TurretHealth", turretHealth);
        tag.m_128350_("MainEngineHealth", mainEngineHealth);
    }
}
