/*
 * Scales gun and projectile damage on a vehicle by a rate chosen for the oriented box (OBB) that
 * the hit landed in. Rate tables are registered per vehicle type id through putRates, and apply is
 * the entry point: any throwable inside it returns the damage unchanged. applyInternal drops
 * non-entity targets, absolute-tagged damage when that is turned off, self hits and non-gun
 * damage. It then finds the hit box by ray, then by point, then by nearest box of the same part,
 * and multiplies the damage by that box's rate. The vehicle's box list, each box's clip method and
 * its fields are reached by reflection with per-class caches, and a class whose lookup fails is
 * skipped on later calls.
 */
package LOL_141.sbw_addition.coremod;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ObbDamageBridge {

    private static final Logger LOGGER = LoggerFactory.getLogger("sbw_addition.ObbDamage");

    /**
     * A NaN rate or one below this is invalid: rateAt falls back to DEFAULT_RATE, and
     * applyInternal leaves the damage unchanged.
     */
    public static final float MIN_RATE = 0.0f;

    /**
     * Also the neutral rate: a table entry exactly equal to it returns the damage untouched, and
     * the hit is still logged.
     */
    public static final float DEFAULT_RATE = 1.0f;

    /**
     * Only the first 60 trace calls are logged. The counter keeps rising after that, so every
     * later call logs nothing.
     */
    public static final int TRACE_LIMIT = 60;

    /**
     * When false, damage carrying the projectile_absolute tag is never scaled. It is volatile, so
     * a change made on another thread is seen.
     */
    public static volatile boolean APPLY_TO_ABSOLUTE = true;

    /**
     * The eye position plus the m_20154_ vector scaled by this value gives the end of the sight
     * ray for living sources.
     */
    private static final double LOOK_RAY_LENGTH = 256.0D;

    /**
     * Keyed by the vehicle type's registry key string; entry i is the rate for box i of getOBBs,
     * so the array length must equal the box count.
     */
    private static final Map<String, float[]> RATES = new ConcurrentHashMap<>();
    /**
     * Reflection caches are keyed per runtime class. A failed lookup puts the class in BROKEN
     * (NO_HIT_PART for the hit-part method) instead of caching anything.
     */
    private static final Map<Class<?>, Method> GET_OBBS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> CLIP = new ConcurrentHashMap<>();
    /**
     * One map serves every field name, so the key is "className#fieldName".
     */
    private static final Map<String, Field> FIELD_CACHE = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Method> HIT_PART = new ConcurrentHashMap<>();

    // Classes whose reflective lookup failed once; they are skipped from then on.
    private static final Set<Class<?>> BROKEN = ConcurrentHashMap.newKeySet();
    // Attacker classes without the hit-part method; kept apart so their OBBs are still read.
    private static final Set<Class<?>> NO_HIT_PART = ConcurrentHashMap.newKeySet();

    /**
     * Holds the keys already passed to warnOnce; add fails for a repeat key, which keeps each key
     * to a single warning.
     */
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();
    private static final AtomicInteger TRACE_COUNT = new AtomicInteger();

    /**
     * Both tags are built lazily on first use. If makeTag yields null, the field stays null and
     * the tag is built again on the next call.
     */
    private static volatile TagKey<DamageType> absoluteTag;
    private static volatile TagKey<DamageType> gunDamageTag;

    private ObbDamageBridge() {
    }

    /**
     * A null id is ignored and null rates remove the entry. A clone is stored, so later writes to
     * the caller's array leave the table unchanged.
     */
    public static void putRates(String vehicleId, float[] rates) {
        if (vehicleId == null) {
            return;
        }
        if (rates == null) {
            RATES.remove(vehicleId);
            return;
        }
        RATES.put(vehicleId, rates.clone());
    }

    /**
     * Returns a clone, so callers cannot change the stored table. A null or unknown id gives null.
     */
    public static float[] getRates(String vehicleId) {
        float[] r = vehicleId == null ? null : RATES.get(vehicleId);
        return r == null ? null : r.clone();
    }

    public static int registeredVehicleCount() {
        return RATES.size();
    }

    /**
     * Only the rate tables are emptied; the reflection caches and the BROKEN marks stay.
     */
    public static void clearAll() {
        RATES.clear();
    }

    /**
     * Falls back to DEFAULT_RATE for a null vehicle, a negative or out-of-range index, an unknown
     * id, NaN or a negative rate. Example: rates {0.5, -1} give 0.5 for index 0, and 1.0 for
     * indexes 1 and 2.
     */
    public static float rateAt(Entity vehicle, int obbIndex) {
        if (vehicle == null || obbIndex < 0) {
            return DEFAULT_RATE;
        }
        float[] rates = RATES.get(vehicleId(vehicle));
        if (rates == null || obbIndex >= rates.length) {
            return DEFAULT_RATE;
        }
        float r = rates[obbIndex];
        return (Float.isNaN(r) || r < MIN_RATE) ? DEFAULT_RATE : r;
    }

    public static String describeRates(String vehicleId) {
        float[] r = vehicleId == null ? null : RATES.get(vehicleId);
        return r == null ? "none" : Arrays.toString(r);
    }

    /**
     * Any throwable, including reflection errors, is logged once per exception class and the
     * original amount is returned.
     */
    public static float apply(Object vehicleObj, DamageSource source, float amount) {
        try {
            return applyInternal(vehicleObj, source, amount);
        } catch (Throwable t) {
            warnOnce("apply:" + t.getClass().getName(),
                    "OBB 伤害乘区计算失败，本次伤害按原样处理", t);
            return amount;
        }
    }

    private static float applyInternal(Object vehicleObj, DamageSource source, float amount) {
        // NaN fails the amount > 0 test because comparisons with NaN are false, and zero or
        // negative damage passes through. An empty table skips all lookups.
        if (RATES.isEmpty() || source == null || !(amount > 0.0F) || Float.isNaN(amount)) {
            return amount;
        }
        if (!(vehicleObj instanceof Entity vehicle)) {
            trace("跳过", "vehicleObj 不是 Entity: " + vehicleObj);
            return amount;
        }

        String id = vehicleId(vehicle);
        String who = attackerName(source);

        // The half label only marks trace lines; the absolute tag alone decides the skip below.
        boolean absolute = isTagged(source, absoluteTag());
        String half = absolute ? "[穿甲半]" : "[普通半]";

        if (absolute && !APPLY_TO_ABSOLUTE) {
            trace("跳过", "穿甲伤害 #superbwarfare:projectile_absolute 不吃系数 id=" + id
                    + " dmg=" + amount + " by=" + who);
            return amount;
        }

        // The direct entity is preferred, and m_7639_ is used only when it is null. A hit whose
        // chosen source is the vehicle itself is not scaled.
        Entity direct = source.m_7640_();
        Entity attacker = direct != null ? direct : source.m_7639_();
        if (attacker == null || attacker == vehicle) {
            trace("跳过", "无有效攻击者 id=" + id + " dmg=" + amount
                    + " direct=" + className(direct));
            return amount;
        }

        // Only the direct entity is tested for Projectile; any other source counts as a gun hit
        // only through the gun_damage tag.
        boolean projectile = direct instanceof Projectile;
        boolean gun = projectile || isTagged(source, gunDamageTag());
        if (!gun) {
            trace("跳过", "非枪械/弹射物伤害 id=" + id + " dmg=" + amount + " by=" + who);
            return amount;
        }

        // A null id, which vehicleId returns on any failure, is treated as an unregistered
        // vehicle.
        float[] rates = id == null ? null : RATES.get(id);
        if (rates == null || rates.length == 0) {
            trace("跳过", "该载具未登记系数表 id=" + id + " dmg=" + amount + " by=" + who
                    + " 已登记=" + registeredVehicleCount() + " 个载具");
            return amount;
        }

        List<?> obbs = getOBBs(vehicle);
        if (obbs == null || obbs.isEmpty()) {
            trace("跳过", "取不到 OBB 列表 id=" + id + " by=" + who);
            return amount;
        }
        // Rates map to boxes by position, so a table sized for another box count is not applied.
        // Example: 5 boxes and 4 rates return the damage as is.
        if (obbs.size() != rates.length) {
            trace("跳过", "OBB 数(" + obbs.size() + ") 与系数表长度(" + rates.length
                    + ") 不一致，保守放弃 id=" + id);
            return amount;
        }

        // May be null; the picks then rely on geometry alone, and the part-based last resort
        // returns -1.
        String part = hitPartName(attacker);

        int index = resolveHitObbIndex(direct, attacker, obbs, part);
        if (index < 0 || index >= rates.length) {
            trace("跳过", half + " 定位不到命中 OBB id=" + id + " by=" + who
                    + " part=" + part + " direct=" + className(direct)
                    + " pos=" + fmt(attacker.m_20182_()));
            return amount;
        }

        // Read directly from the table with the same validity rules as rateAt.
        float rate = rates[index];
        if (Float.isNaN(rate) || rate < MIN_RATE) {
            trace("跳过", half + " 系数非法(" + rate + ") OBB#" + index + " id=" + id);
            return amount;
        }
        if (rate == DEFAULT_RATE) {
            trace("命中", half + " OBB#" + index + " part=" + part
                    + " rate=1.0（未配置，原样） id=" + id + " dmg=" + amount + " by=" + who);
            return amount;
        }

        // Example: 20 damage at rate 0.25 gives 5. Rate 0 cancels the damage, and a rate above 1
        // increases it.
        float out = amount * rate;
        trace("生效", half + " OBB#" + index + " part=" + part + " rate=" + rate
                + " → " + amount + " * " + rate + " = " + out
                + "  id=" + id + " by=" + who + " direct=" + className(direct));
        return out;
    }

    // Projectiles are traced along their motion; other living attackers along their line of sight.
    private static int resolveHitObbIndex(Entity direct, Entity attacker,
                                          List<?> obbs, String part) {
        // The segment runs from the projectile's position to that position plus m_20184_(), so
        // only boxes crossed on that one step count.
        if (direct instanceof Projectile) {
            Vec3 start = direct.m_20182_();
            Vec3 end = start.m_82549_(direct.m_20184_());
            int i = pickByRay(obbs, start, end, part);
            if (i >= 0) {
                return i;
            }
            // When the segment crosses no box, the projectile's position is tested as a single
            // point.
            i = pickByPoint(obbs, start, part);
            if (i >= 0) {
                return i;
            }
            // Last resort: the box of the wanted part whose center is nearest the projectile. It
            // is -1 when part is null or no box has that part.
            int byPart = pickByPart(obbs, part, direct.m_20182_());
            if (byPart >= 0) {
                trace("兜底", "几何全部落空，改用部位就近定位 part=" + part + " → OBB#" + byPart);
            }
            return byPart;
        }
        // A living source that is not a projectile casts its sight ray from the eye position.
        if (attacker instanceof LivingEntity living) {
            Vec3 eye = living.m_146892_();
            Vec3 end = eye.m_82549_(living.m_20154_().m_82490_(LOOK_RAY_LENGTH));
            int i = pickByRay(obbs, eye, end, part);
            if (i >= 0) {
                return i;
            }
            i = pickByPoint(obbs, eye, part);
            if (i >= 0) {
                return i;
            }
        }
        // Non-living, non-projectile sources reach this directly, with no geometric test.
        int byPart = pickByPart(obbs, part, attacker.m_20182_());
        if (byPart >= 0) {
            trace("兜底", "hitscan 视线也未命中，改用部位就近定位 part=" + part + " → OBB#" + byPart);
        }
        return byPart;
    }

    /**
     * Boxes with a null part or the COLLISION part are skipped. The nearest hit of the wanted part
     * beats the nearest hit overall. Example: box 0 hit closer with another part and box 2 hit
     * farther with the wanted part returns 2; with no wanted part it returns 0.
     */
    private static int pickByRay(List<?> obbs, Vec3 start, Vec3 end, String wantedPart) {
        Vector3d vStart = new Vector3d(start.f_82479_, start.f_82480_, start.f_82481_);
        Vector3d vEnd = new Vector3d(end.f_82479_, end.f_82480_, end.f_82481_);
        int bestPart = -1;
        double bestPartDist = Double.MAX_VALUE;
        int bestAny = -1;
        double bestAnyDist = Double.MAX_VALUE;

        for (int i = 0; i < obbs.size(); i++) {
            Object obb = obbs.get(i);
            String part = partName(obb);
            if (part == null || "COLLISION".equals(part)) {
                continue;
            }
            Vector3d hit = clip(obb, vStart, vEnd);
            if (hit == null) {
                continue;
            }
            // dist measures the clip point against the segment start, and a smaller value wins.
            double dist = start.m_82531_(hit.x, hit.y, hit.z);
            if (dist < bestAnyDist) {
                bestAnyDist = dist;
                bestAny = i;
            }
            if (wantedPart != null && wantedPart.equals(part) && dist < bestPartDist) {
                bestPartDist = dist;
                bestPart = i;
            }
        }
        return bestPart >= 0 ? bestPart : bestAny;
    }

    private static int pickByPoint(List<?> obbs, Vec3 point, String wantedPart) {
        Vector3d p = new Vector3d(point.f_82479_, point.f_82480_, point.f_82481_);
        int bestPart = -1;
        double bestPartDist = Double.MAX_VALUE;
        int bestAny = -1;
        double bestAnyDist = Double.MAX_VALUE;

        for (int i = 0; i < obbs.size(); i++) {
            Object obb = obbs.get(i);
            String part = partName(obb);
            if (part == null || "COLLISION".equals(part)) {
                continue;
            }
            // A zero-length segment from the point to itself; only boxes for which clip returns a
            // point are ranked.
            if (clip(obb, p, p) == null) {
                continue;
            }
            // Boxes that pass are ranked by the squared distance from the box center to the point,
            // not from the clip point.
            double dist = centerDistanceSqr(obb, point);
            if (dist < bestAnyDist) {
                bestAnyDist = dist;
                bestAny = i;
            }
            if (wantedPart != null && wantedPart.equals(part) && dist < bestPartDist) {
                bestPartDist = dist;
                bestPart = i;
            }
        }
        return bestPart >= 0 ? bestPart : bestAny;
    }

    /**
     * Geometry is ignored here: only the part name must match, and the nearest center wins.
     */
    private static int pickByPart(List<?> obbs, String wantedPart, Vec3 near) {
        if (wantedPart == null || near == null) {
            return -1;
        }
        int best = -1;
        double bestDist = Double.MAX_VALUE;
        for (int i = 0; i < obbs.size(); i++) {
            Object obb = obbs.get(i);
            if (!wantedPart.equals(partName(obb))) {
                continue;
            }
            double dist = centerDistanceSqr(obb, near);
            // The strict comparison means a box without a readable center (MAX_VALUE) never wins,
            // so -1 can come back even when the part matches.
            if (dist < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }

    /**
     * Returns MAX_VALUE when the center field is missing or not a Vector3d, so such a box loses
     * every comparison.
     */
    private static double centerDistanceSqr(Object obb, Vec3 point) {
        Object center = fieldValue(obb, "center");
        if (!(center instanceof Vector3d c)) {
            return Double.MAX_VALUE;
        }
        double dx = c.x - point.f_82479_;
        double dy = c.y - point.f_82480_;
        double dz = c.z - point.f_82481_;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Any failure gives null, which applyInternal treats as an unregistered vehicle.
     */
    private static String vehicleId(Entity vehicle) {
        try {
            EntityType<?> type = vehicle.m_6095_();
            ResourceLocation key =
                    type == null ? null : EntityType.m_20613_(type);
            return key == null ? null : key.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Used only in log text; the direct entity is added only when it differs from the causing one.
     */
    private static String attackerName(DamageSource source) {
        try {
            Entity direct = source.m_7640_();
            Entity causing = source.m_7639_();
            return className(causing) + (direct == causing ? "" : " / direct=" + className(direct));
        } catch (Throwable t) {
            return "?";
        }
    }

    private static String className(Object o) {
        return o == null ? "null" : o.getClass().getSimpleName();
    }

    private static String fmt(Vec3 v) {
        return v == null ? "null"
                : String.format("(%.2f,%.2f,%.2f)", v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /**
     * A failed lookup marks the class BROKEN for good. A failed invoke or a non-List result only
     * returns null, so the next call tries again.
     */
    private static List<?> getOBBs(Entity vehicle) {
        Class<?> c = vehicle.getClass();
        if (BROKEN.contains(c)) {
            return null;
        }
        Method m = GET_OBBS.get(c);
        if (m == null) {
            try {
                m = c.getMethod("getOBBs");
                GET_OBBS.put(c, m);
            } catch (Throwable t) {
                // BROKEN is shared by getOBBs, clip and fieldValue. A class marked here is also
                // skipped by the other two lookups.
                BROKEN.add(c);
                warnOnce("getOBBs", "取不到 " + c.getName()
                        + ".getOBBs（SBW 结构变化？），OBB 伤害乘区已停用", t);
                return null;
            }
        }
        try {
            Object v = m.invoke(vehicle);
            return v instanceof List<?> list ? list : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Only a present Optional holding a Vector3d counts as a hit. Any other result or an
     * invocation error is a miss.
     */
    private static Vector3d clip(Object obb, Vector3d from, Vector3d to) {
        Class<?> c = obb.getClass();
        if (BROKEN.contains(c)) {
            return null;
        }
        Method m = CLIP.get(c);
        if (m == null) {
            try {
                m = c.getMethod("clip", Vector3d.class, Vector3d.class);
                CLIP.put(c, m);
            } catch (Throwable t) {
                BROKEN.add(c);
                warnOnce("clip", "取不到 " + c.getName()
                        + ".clip（SBW 结构变化？），OBB 伤害乘区已停用", t);
                return null;
            }
        }
        try {
            Object r = m.invoke(obb, from, to);
            if (!(r instanceof Optional<?> opt) || !opt.isPresent()) {
                return null;
            }
            Object v = opt.get();
            return v instanceof Vector3d vec ? vec : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Uses getField, so only public fields are found. A cached field is still read even after its
     * class is marked BROKEN, and a failed lookup makes both partName and centerDistanceSqr give
     * up for that class.
     */
    private static Object fieldValue(Object obb, String name) {
        Class<?> c = obb.getClass();
        String key = c.getName() + "#" + name;
        Field cached = FIELD_CACHE.get(key);
        if (cached == null) {
            if (BROKEN.contains(c)) {
                return null;
            }
            try {
                cached = c.getField(name);
                FIELD_CACHE.put(key, cached);
            } catch (Throwable t) {
                BROKEN.add(c);
                warnOnce("field:" + name, "取不到 " + c.getName() + "." + name
                        + "（SBW 结构变化？），OBB 伤害乘区已停用", t);
                return null;
            }
        }
        try {
            return cached.get(obb);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Only an enum value gives a name. Anything else gives null, and the ray and point picks then
     * skip that box.
     */
    private static String partName(Object obb) {
        Object v = fieldValue(obb, "part");
        return (v instanceof Enum<?> e) ? e.name() : null;
    }

    /**
     * A missing method marks the attacker's class in NO_HIT_PART. Placement then falls back to
     * geometry only.
     */
    private static String hitPartName(Entity holder) {
        Class<?> c = holder.getClass();
        if (NO_HIT_PART.contains(c)) {
            return null;
        }
        Method m = HIT_PART.get(c);
        if (m == null) {
            try {
                m = c.getMethod("sbw$getCurrentHitPart");
                HIT_PART.put(c, m);
            } catch (Throwable t) {
                NO_HIT_PART.add(c);
                warnOnce("hitPart", "取不到 " + c.getName()
                        + ".sbw$getCurrentHitPart（SBW 结构变化？），"
                        + "将退化为纯几何定位", t);
                return null;
            }
        }
        // The method is called on every hit, and only an enum result is used, by constant name, so
        // it compares directly with partName's names.
        try {
            Object part = m.invoke(holder);
            return (part instanceof Enum<?> e) ? e.name() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static TagKey<DamageType> absoluteTag() {
        TagKey<DamageType> tag = absoluteTag;
        if (tag == null) {
            tag = makeTag("projectile_absolute");
            absoluteTag = tag;
        }
        return tag;
    }

    private static TagKey<DamageType> gunDamageTag() {
        TagKey<DamageType> tag = gunDamageTag;
        if (tag == null) {
            tag = makeTag("gun_damage");
            gunDamageTag = tag;
        }
        return tag;
    }

    /**
     * A null id gives a null tag, and isTagged treats that as untagged.
     */
    private static TagKey<DamageType> makeTag(String path) {
        ResourceLocation id =
                ResourceLocation.m_135820_("superbwarfare:" + path);
        return id == null ? null : TagKey.m_203882_(Registries.f_268580_, id);
    }

    /**
     * A null tag or any exception counts as untagged, which leaves the damage unscaled in both
     * checks.
     */
    private static boolean isTagged(DamageSource source, TagKey<DamageType> tag) {
        if (tag == null) {
            return false;
        }
        try {
            return source.m_269533_(tag);
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Every call bumps the counter, so the limit is on the total number of calls, not just the
     * logged ones.
     */
    private static void trace(String stage, String detail) {
        int n = TRACE_COUNT.incrementAndGet();
        if (n <= TRACE_LIMIT) {
            LOGGER.info("[ObbDamage][{}] {} | {}", n, stage, detail);
        }
    }

    /**
     * The key in apply includes the exception class name, so each different exception class warns
     * once.
     */
    private static void warnOnce(String key, String message, Throwable t) {
        if (WARNED.add(key)) {
            LOGGER.warn("[ObbDamage] {} ({})", message, t.toString());
        }
    }
}
