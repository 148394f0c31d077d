// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.Entity: plain in-memory entity (id, UUID, position, motion, rotation, box, riding, synced data, removal, NBT).
package net.minecraft.world.entity;

import com.atsuishio.superbwarfare.tools.OBB;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;

public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    protected final SynchedEntityData f_19804_; // entityData
    protected final RandomSource f_19796_ = RandomSource.m_216327_(); // random
    public int f_19797_; // tickCount
    public double f_19854_, f_19855_, f_19856_; // xo, yo, zo
    public float f_19859_, f_19860_; // yRotO, xRotO
    public boolean f_19794_; // noPhysics
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot, xRot;
    private AABB bb;
    private RemovalReason removalReason;
    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();
    /** Superb Warfare adds this to every entity: the OBB part this entity (as attacker or projectile) last hit, or null. */
    public OBB.Part sbw$currentHitPart;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.bb = makeBoundingBox();
        this.f_19804_ = new SynchedEntityData(this);
        this.m_8097_();
    }

    // ---- identity ----
    public int m_19879_() { return id; } // getId
    public void m_20234_(int id) { this.id = id; } // setId
    public UUID m_20148_() { return uuid; } // getUUID
    public void m_20084_(UUID uuid) { this.uuid = uuid; } // setUUID
    public EntityType<?> m_6095_() { return type; } // getType
    public Level m_9236_() { return level; } // level
    public SynchedEntityData m_20088_() { return f_19804_; } // getEntityData
    public RandomSource m_217043_() { return f_19796_; } // getRandom
    public boolean m_20310_(int level) { return false; } // hasPermissions
    public OBB.Part sbw$getCurrentHitPart() { return sbw$currentHitPart; }

    // ---- position, motion, rotation ----
    public Vec3 m_20182_() { return position; } // position
    public double m_20185_() { return position.f_82479_; } // getX
    public double m_20186_() { return position.f_82480_; } // getY
    public double m_20189_() { return position.f_82481_; } // getZ
    public void m_146884_(Vec3 pos) { m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); } // setPos
    public void m_6034_(double x, double y, double z) { position = new Vec3(x, y, z); bb = makeBoundingBox(); } // setPos
    public void m_7678_(double x, double y, double z, float yRot, float xRot) { // moveTo
        m_6034_(x, y, z); m_146922_(yRot); m_146926_(xRot); m_146867_();
    }
    public void m_146867_() { f_19854_ = m_20185_(); f_19855_ = m_20186_(); f_19856_ = m_20189_(); f_19859_ = yRot; f_19860_ = xRot; } // setOldPosAndRot
    public Vec3 m_20184_() { return deltaMovement; } // getDeltaMovement
    public void m_20256_(Vec3 v) { deltaMovement = v; } // setDeltaMovement
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); } // setDeltaMovement
    /**
     * This stub only adds to the motion, while Minecraft's push also sets the entity's hasImpulse
     * flag.
     */
    public void m_5997_(double x, double y, double z) { m_20256_(deltaMovement.m_82520_(x, y, z)); } // push(x, y, z)
    public float m_146908_() { return yRot; } // getYRot
    public void m_146922_(float yRot) { if (Float.isFinite(yRot)) this.yRot = yRot; } // setYRot
    public float m_146909_() { return xRot; } // getXRot
    public void m_146926_(float xRot) { if (Float.isFinite(xRot)) this.xRot = xRot; } // setXRot
    public float m_5675_(float partial) { return partial == 1.0F ? xRot : f_19860_ + (xRot - f_19860_) * partial; } // getViewXRot
    public float m_5686_(float partial) { return partial == 1.0F ? yRot : f_19859_ + (yRot - f_19859_) * partial; } // getViewYRot
    public Vec3 m_20252_(float partial) { return m_20171_(m_5675_(partial), m_5686_(partial)); } // getViewVector
    public Vec3 m_20154_() { return m_20252_(1.0F); } // getLookAngle
    protected final Vec3 m_20171_(float xRot, float yRot) { // calculateViewVector
        double f = Math.toRadians(xRot), g = -Math.toRadians(yRot);
        double h = Math.cos(g), i = Math.sin(g), j = Math.cos(f), k = Math.sin(f);
        return new Vec3(i * j, -k, h * j);
    }
    public float m_20192_() { return type == null ? 1.53F : type.m_20679_() * 0.85F; } // getEyeHeight
    public double m_20188_() { return m_20186_() + m_20192_(); } // getEyeY
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20188_(), m_20189_()); } // getEyePosition
    public Vec3 m_20299_(float partial) { // getEyePosition(partial)
        double x = f_19854_ + (m_20185_() - f_19854_) * partial, y = f_19855_ + (m_20186_() - f_19855_) * partial + m_20192_(), z = f_19856_ + (m_20189_() - f_19856_) * partial;
        return new Vec3(x, y, z);
    }
    public float m_20205_() { return type == null ? 0.6F : type.m_20678_(); } // getBbWidth
    public float m_20206_() { return type == null ? 1.8F : type.m_20679_(); } // getBbHeight
    protected AABB makeBoundingBox() {
        double w = m_20205_() / 2.0;
        return new AABB(m_20185_() - w, m_20186_(), m_20189_() - w, m_20185_() + w, m_20186_() + m_20206_(), m_20189_() + w);
    }
    public AABB m_20191_() { return bb; } // getBoundingBox
    public double m_20238_(Vec3 v) { return position.m_82557_(v); } // distanceToSqr
    public double m_20280_(Entity e) { return position.m_82557_(e.position); } // distanceToSqr

    // ---- riding ----
    public Entity m_20202_() { return vehicle; } // getVehicle
    public List<Entity> m_20197_() { return passengers; } // getPassengers
    public Entity m_146895_() { return passengers.isEmpty() ? null : passengers.get(0); } // getFirstPassenger
    public boolean m_20160_() { return !passengers.isEmpty(); } // isVehicle
    /**
     * This stub only rejects self, null and riding one's own passenger. Minecraft also runs
     * canRide and canAddPassenger checks, and positions the passenger on the vehicle.
     */
    public boolean m_20329_(Entity v) { // startRiding
        if (v == this || v == null || v.vehicle == this) return false;
        if (vehicle != null) m_8127_();
        vehicle = v;
        v.passengers.add(this);
        return true;
    }
    public void m_8127_() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } } // stopRiding
    public void m_20153_() { for (Entity p : new ArrayList<>(passengers)) p.m_8127_(); } // ejectPassengers

    // ---- behaviour (overridable) ----
    protected void m_8097_() {} // defineSynchedData
    /**
     * The tick does nothing in this stub, while Minecraft's Entity.tick runs baseTick, which
     * handles fire, portals, fluids and similar per-tick work.
     */
    public void m_8119_() {} // tick
    public boolean m_6094_() { return false; } // isPushable
    public void m_7334_(Entity e) { // push
        if (e.vehicle == vehicle && vehicle != null || e.f_19794_ || f_19794_) return;
        double dx = e.m_20185_() - m_20185_(), dz = e.m_20189_() - m_20189_(), d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx /= d; dz /= d;
        double s = Math.min(1.0, 1.0 / d) * 0.05;
        dx *= s; dz *= s;
        if (!m_20160_() && m_6094_()) m_5997_(-dx, 0.0, -dz);
        if (!e.m_20160_() && e.m_6094_()) e.m_5997_(dx, 0.0, dz);
    }
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; } // interact
    public boolean m_6469_(DamageSource source, float amount) { return false; } // hurt
    /**
     * This stub always returns an empty LazyOptional. In Forge, an entity returns the capabilities
     * attached to it.
     */
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) { return LazyOptional.empty(); }
    public <T> LazyOptional<T> getCapability(Capability<T> cap) { return getCapability(cap, null); }

    // ---- removal ----
    public boolean m_6084_() { return !m_213877_(); } // isAlive
    public boolean m_213877_() { return removalReason != null; } // isRemoved
    public void m_142687_(RemovalReason reason) { // remove
        if (removalReason == null) removalReason = reason;
        m_20153_();
        m_8127_();
    }
    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); } // discard

    // ---- NBT ----
    protected void m_7378_(CompoundTag tag) {} // readAdditionalSaveData
    protected void m_7380_(CompoundTag tag) {} // addAdditionalSaveData
    /**
     * This stub writes only Pos, Motion, Rotation, UUID and the subclass data. Minecraft's
     * saveWithoutId also writes fields such as fall distance, fire, air, on-ground state, custom
     * name and passengers.
     */
    public CompoundTag m_20240_(CompoundTag tag) { // saveWithoutId
        tag.m_128365_("Pos", doubles(m_20185_(), m_20186_(), m_20189_()));
        tag.m_128365_("Motion", doubles(deltaMovement.f_82479_, deltaMovement.f_82480_, deltaMovement.f_82481_));
        ListTag rot = new ListTag(); rot.add(FloatTag.m_128566_(yRot)); rot.add(FloatTag.m_128566_(xRot));
        tag.m_128365_("Rotation", rot);
        tag.m_128362_("UUID", uuid);
        m_7380_(tag);
        return tag;
    }
    /**
     * This stub takes the stored values as they are and skips lists of the wrong length. Minecraft
     * zeroes any motion component over 10 in size, clamps the position, and reads absent list
     * entries as zero.
     */
    public void m_20258_(CompoundTag tag) { // load
        ListTag pos = tag.m_128437_("Pos", Tag.TAG_DOUBLE), motion = tag.m_128437_("Motion", Tag.TAG_DOUBLE), rot = tag.m_128437_("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) m_20334_(motion.m_128772_(0), motion.m_128772_(1), motion.m_128772_(2));
        if (pos.size() == 3) m_6034_(pos.m_128772_(0), pos.m_128772_(1), pos.m_128772_(2));
        if (rot.size() == 2) { m_146922_(rot.m_128775_(0)); m_146926_(rot.m_128775_(1)); }
        m_146867_();
        if (tag.m_128403_("UUID")) uuid = tag.m_128342_("UUID");
        m_7378_(tag);
    }
    private static ListTag doubles(double... values) { ListTag l = new ListTag(); for (double v : values) l.add(DoubleTag.m_128500_(v)); return l; }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + type + "'/" + id + ", x=" + String.format("%.2f", m_20185_()) + ", y=" + String.format("%.2f", m_20186_()) + ", z=" + String.format("%.2f", m_20189_()) + "]";
    }

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);

        private final boolean destroy, save;

        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
    }
}
