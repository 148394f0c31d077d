/*
 * Plays server-side projectile sounds chosen by configured rules: near-miss whizz cues per player,
 * a repeating flight loop, block and entity hit sounds, and kill sounds played after a delay. tick
 * runs for each projectile and keeps a FlightState keyed by entity id, then picks a rule through
 * ProjectileSoundRules, with each rule's chance roll cached in that state. onHitBlock and
 * onHitEntity play impact sounds, and onHitEntity records the target kind so the suppressSbw*
 * queries in the same server tick can decide whether SBW's own hit sound is muted. serverTickEnd
 * advances the shared tick counter, flushes queued kill sounds, and periodically drops idle
 * states. The static maps and list are not synchronized.
 */
package LOL_141.sbw_addition.sound;

import LOL_141.sbw_addition.Config;

import com.atsuishio.superbwarfare.entity.OBBEntity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.registries.ForgeRegistries;

public final class ProjectileSoundManager {
    public static final String MOD_ID = "sbw_addition";
    public static final ResourceLocation VEHICLE_GUN_ID = ResourceLocation.m_135820_("superbwarfare:vehicle_gun");

    private ProjectileSoundManager() {
    }

    /**
     * Per-projectile memory: the whizz tier sent to each player, cached chance rolls per rule id,
     * the loop counter, and the kind of the last target with the server tick it was recorded in.
     */
    private static final class FlightState {
        /**
         * Player UUID to the lowest (closest) whizz tier index already sent; a player hears
         * another cue only on reaching a strictly closer tier.
         */
        final Map<UUID, Integer> playedTier = new HashMap<>(4);
        final Map<ResourceLocation, Boolean> chance = new HashMap<>(4);

        int loopCounter;

        /**
         * Starts at -1 so the first tick, with a tick count of 0 or more, is never taken for a
         * restart.
         */
        int lastTickCount = -1;

        long lastSeenTick;

        boolean lastTargetVehicle;

        /**
         * Starts at MIN_VALUE so it cannot equal serverTicks before any entity hit has been
         * recorded.
         */
        long lastTargetTick = Long.MIN_VALUE;
    }

    private static final Map<Integer, FlightState> STATES = new HashMap<>();

    /**
     * Counts serverTickEnd calls; used for idle sweeps and to match an entity hit to a suppression
     * query in the same tick.
     */
    private static long serverTicks;

    private static long lastSweepTick;

    private static final long STATE_IDLE_TICKS = 200;


    public static void tick(Entity entity) {
        if (!enabled() || ProjectileSoundRules.isEmpty()) {
            return;
        }
        if (!(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        FlightState state = STATES.computeIfAbsent(entity.m_19879_(), k -> new FlightState());

        // A tick count that did not grow is treated as a new flight under a reused key, so whizz
        // tiers, chance rolls and the loop counter start over.
        if (entity.f_19797_ <= state.lastTickCount) {
            state.playedTier.clear();
            state.chance.clear();
            state.loopCounter = 0;
        }
        state.lastTickCount = entity.f_19797_;
        state.lastSeenTick = serverTicks;

        ProjectileSoundRule rule = ruleFor(entity, state);
        if (rule == null) {
            return;
        }

        List<ProjectileSoundEntry> whizz = rule.whizz;
        if (!whizz.isEmpty()) {
            handleWhizz(level, entity, rule, whizz, state);
        }
        if (rule.loop != null) {
            handleLoop(level, entity, rule, state);
        }
    }

    private static void handleWhizz(ServerLevel level, Entity projectile, ProjectileSoundRule rule,
                                    List<ProjectileSoundEntry> whizz, FlightState state) {
        Vec3 from = new Vec3(projectile.f_19854_, projectile.f_19855_, projectile.f_19856_);
        Vec3 to = projectile.m_20182_();
        Vec3 seg = to.m_82546_(from);
        double segLengthSq = seg.m_82556_();
        ProjectileSoundEntry last = whizz.get(whizz.size() - 1);
        // Cull radius is the farthest threshold plus the segment length: a point on the segment
        // lies within that length of either endpoint, so any player inside a threshold is near at
        // least one endpoint. Example: threshold 8 and segment 3 give 11, compared as 121.
        double maxDistance = last.threshold + Math.sqrt(segLengthSq);
        double maxDistanceSq = maxDistance * maxDistance;
        Entity shooter = (projectile instanceof Projectile p) ? p.m_19749_() : null;

        for (ServerPlayer player : level.m_6907_()) {
            if (rule.excludeOwner && player == shooter) {
                continue;
            }
            Vec3 eye = player.m_146892_();
            // A player is skipped only when both endpoints are outside the radius; squared
            // distances avoid a square root.
            if (eye.m_82557_(from) > maxDistanceSq && eye.m_82557_(to) > maxDistanceSq) {
                continue;
            }
            // t is the projection of the eye onto the segment, as a fraction of its length; a
            // near-zero segment uses t = 0. Example: seg (10,0,0) and eye minus from (4,2,0) give
            // 40/100 = 0.4, closest point from+(4,0,0), distance 2.
            double t = segLengthSq < 1.0e-6 ? 0.0 : eye.m_82546_(from).m_82526_(seg) / segLengthSq;
            // A projection outside 0..1 falls beyond an endpoint, so that player gets no cue this
            // tick.
            if (t < 0.0 || t > 1.0) {
                continue;
            }
            Vec3 closest = from.m_82549_(seg.m_82490_(t));
            double distance = eye.m_82554_(closest);

            int tier = tierOf(whizz, distance);
            if (tier < 0) {
                continue;
            }
            UUID uuid = player.m_20148_();
            Integer played = state.playedTier.get(uuid);
            // Example: after tier 2 has played, tier 1 plays and later ticks at tier 1 or 2 stay
            // silent.
            if (played != null && tier >= played) {
                continue;
            }
            state.playedTier.put(uuid, tier);

            ProjectileSoundEntry entry = whizz.get(tier);
            // The cue is placed at the closest point on the segment and sent only to this player.
            sendToPlayer(player, entry, closest, SoundSource.PLAYERS);
            ProjectileSoundDebug.logWhizz(rule, entry, player.m_36316_().getName(), distance);
        }
    }

    /**
     * Returns the first index whose threshold is at least the distance; with thresholds 2, 5, 10 a
     * distance of 4 gives 1 and 12 gives -1.
     */
    private static int tierOf(List<ProjectileSoundEntry> entries, double distance) {
        // 约定 whizz 已按 threshold 升序；index 即距离由近到远的层级
        for (int i = 0; i < entries.size(); i++) {
            if (distance <= entries.get(i).threshold) {
                return i;
            }
        }
        return -1;
    }

    private static void handleLoop(ServerLevel level, Entity projectile, ProjectileSoundRule rule, FlightState state) {
        // clamp interval 下限（防 interval=0 除零）
        int interval = Math.max(1, rule.loop.interval);
        // Post-increment, so the first call sees 0 and plays; with interval 3 the loop plays at
        // counts 0, 3, 6 and so on.
        int count = state.loopCounter++;
        if (count % interval != 0) {
            return;
        }
        sendToNearby(level, rule.loop, projectile.m_20182_(), SoundSource.PLAYERS);
    }

    /**
     * Unlike tick, this does not check for an empty rule set first; ruleFor then logs that no rule
     * matched.
     */
    public static void onHitBlock(ServerLevel level, Entity projectile, BlockPos pos, BlockState block, Vec3 impact) {
        if (!enabled()) {
            return;
        }
        FlightState state = STATES.computeIfAbsent(projectile.m_19879_(), k -> new FlightState());
        ProjectileSoundRule rule = ruleFor(projectile, state);
        if (rule == null) {
            return;
        }
        ProjectileSoundRule.HitSlot slot = rule.hitBlock;
        if (!slot.active()) {
            ProjectileSoundDebug.logSlotOff(rule, "hit.block");
            return;
        }
        String material = ProjectileSoundMaterials.materialOf(block);
        ProjectileSoundEntry hit = slot.selectScaled(material);
        // A null entry means no sound for this material; in MUTE mode that is expected, so only
        // other modes log it.
        if (hit == null) {
            if (slot.mode != ProjectileSoundRule.Mode.MUTE) {
                ProjectileSoundDebug.logNoMaterial(rule, ForgeRegistries.BLOCKS.getKey(block.m_60734_()));
            }
            return;
        }
        sendToNearby(level, hit, impact, SoundSource.BLOCKS);
        ProjectileSoundDebug.logHit(rule, "block", hit, "材质=" + material + " 方块=" + block.m_60734_());
    }

    public static void onHitEntity(ServerLevel level, Entity projectile, Entity target, Vec3 impact, boolean headShot) {
        if (!enabled()) {
            return;
        }
        FlightState state = STATES.computeIfAbsent(projectile.m_19879_(), k -> new FlightState());
        ProjectileSoundRule rule = ruleFor(projectile, state);
        if (rule == null) {
            return;
        }
        // 记录目标类型：供同 tick 内的 SBW 命中音抑制判定区分载具
        boolean vehicle = isVehicleLike(target);
        state.lastTargetVehicle = vehicle;
        state.lastTargetTick = serverTicks;

        // The slot depends on whether the target resolved to a vehicle, including through a part
        // entity.
        String slotName = ProjectileSoundRule.slotNameFor(rule, vehicle);
        ProjectileSoundRule.HitSlot slot = rule.entitySlotFor(vehicle);
        if (!slot.active()) {
            ProjectileSoundDebug.logSlotOff(rule, slotName);
        } else {
            ProjectileSoundEntry hit = slot.selectScaled(null);
            if (hit != null) {
                sendToNearby(level, hit, impact, SoundSource.PLAYERS);
                ProjectileSoundDebug.logHit(rule, slotName, hit,
                        "目标=" + target.m_6095_() + (vehicle ? "（载具）" : "") + (headShot ? " 爆头" : ""));
            }
        }
        // 击杀音：目标在 5 tick 内死亡时补播，见 serverTickEnd
        ProjectileSoundRule.HitSlot kill = rule.hitKill;
        // Queued only when the kill slot is active, not MUTE, and has a sound.
        if (kill.active() && kill.mode != ProjectileSoundRule.Mode.MUTE && kill.sound != null) {
            // The kill sound is queued rather than played, because the target may only stop being
            // alive after this hit is processed. A newer hit replaces the target's earlier entry.
            PENDING_KILLS.removeIf(pk -> pk.target == target);
            // Expires five game ticks after this hit, measured in this level's game time.
            PENDING_KILLS.add(new PendingKill(target, level, impact,
                    kill.scaled(kill.sound), level.m_46467_() + 5L));
        }
    }

    /**
     * A queued kill sound: the hit target, its level, the impact point, the volume-scaled entry
     * and the game time after which it is dropped.
     */
    private record PendingKill(Entity target, ServerLevel level, Vec3 pos, ProjectileSoundEntry entry, long expiresAt) {
    }

    private static final List<PendingKill> PENDING_KILLS = new ArrayList<>();

    /**
     * Part entities are resolved to their parent, so hitting one part of a multi-part OBBEntity
     * counts as a vehicle.
     */
    private static boolean isVehicleLike(Entity target) {
        Entity e = target;
        if (e instanceof PartEntity<?> part && part.getParent() != null) {
            e = part.getParent();
        }
        return e instanceof OBBEntity;
    }


    public static boolean suppressSbwBlockHitSound(Entity projectile, BlockState block) {
        return shouldSuppress(projectile, false, block, false);
    }

    public static boolean suppressSbwEntityHitSound(Entity projectile) {
        // 同 tick 内 onHitEntity 记录的目标类型决定是否走载具槽
        FlightState state = STATES.get(projectile.m_19879_());
        // The vehicle slot is used only if onHitEntity recorded a vehicle for this projectile in
        // the current serverTicks value; a missing state or an older record falls back to the
        // non-vehicle slot.
        boolean vehicle = state != null && state.lastTargetTick == serverTicks && state.lastTargetVehicle;
        return shouldSuppress(projectile, true, null, vehicle);
    }

    public static boolean suppressSbwVehicleHitSound(Entity projectile) {
        // 始终使用载具槽
        return shouldSuppress(projectile, true, null, true);
    }

    /**
     * True means SBW's own sound should be muted; a disabled config, no rules or no matching rule
     * keep it.
     */
    private static boolean shouldSuppress(Entity projectile, boolean entitySlot, BlockState block, boolean vehicle) {
        if (!enabled() || ProjectileSoundRules.isEmpty()) {
            return false;
        }
        // The quiet lookup skips the no-rule log but still creates and uses the FlightState, so it
        // sees the same cached chance rolls as tick and the hit handlers.
        ProjectileSoundRule rule = ruleForQuiet(projectile);
        if (rule == null) {
            return false;                                                                    //无规则时保留 SBW 默认音
        }

        ProjectileSoundRule.HitSlot slot = entitySlot ? rule.entitySlotFor(vehicle) : rule.hitBlock;
        String material = (block == null) ? null : ProjectileSoundMaterials.materialOf(block);
        boolean suppress = slot.suppressesSbw(material);
        String slotName = entitySlot ? ProjectileSoundRule.slotNameFor(rule, vehicle) : "hit.block";
        if (suppress) {
            ProjectileSoundDebug.logSuppressedSbw(rule, slotName, slot.select(material));
        } else {
            ProjectileSoundDebug.logKeptSbw(rule, slotName);
        }
        return suppress;
    }


    public static void serverTickEnd(MinecraftServer server) {
        serverTicks++;
        if (!PENDING_KILLS.isEmpty()) {
            ServerLevel wl = server.m_129783_();
            // Without that level the game time stays 0, so entries leave the queue only once their
            // target is no longer alive.
            long gameTime = wl == null ? 0L : wl.m_46467_();
            Iterator<PendingKill> it = PENDING_KILLS.iterator();
            while (it.hasNext()) {
                PendingKill pk = it.next();
                // An entry leaves when its target is no longer alive or its time has run out; the
                // sound plays only in the first case, even when both hold.
                if (!pk.target.m_6084_() || gameTime >= pk.expiresAt) {
                    it.remove();
                    if (!pk.target.m_6084_()) {
                        ProjectileSoundEntry entry = pk.entry;
                        sendToNearby(pk.level, entry, pk.pos, SoundSource.PLAYERS);
                        ProjectileSoundDebug.log("kill", () -> "击杀音 " + entry + " | 目标=" + pk.target.m_6095_());
                    }
                }
            }
        }
        if (serverTicks - lastSweepTick < 100) {
            return;                                                                          //每 5 秒扫一次
        }
        lastSweepTick = serverTicks;
        // States whose lastSeenTick is more than 200 counted ticks old are removed.
        STATES.entrySet().removeIf(e -> serverTicks - e.getValue().lastSeenTick > STATE_IDLE_TICKS);
    }

    private static ProjectileSoundRule ruleFor(Entity projectile, FlightState state) {
        ProjectileSoundRule rule = findRule(projectile, state);
        if (rule == null) {
            ProjectileSoundDebug.logNoRule(context(projectile));
        }
        return rule;
    }

    private static ProjectileSoundRule ruleForQuiet(Entity projectile) {
        FlightState state = STATES.computeIfAbsent(projectile.m_19879_(), k -> new FlightState());
        return findRule(projectile, state);
    }

    private static ProjectileSoundRule findRule(Entity projectile, FlightState state) {
        ProjectileSoundTarget.Ctx ctx = context(projectile);
        RandomSource random = projectile.m_9236_().m_213780_();
        // Each rule's chance is rolled once per FlightState and cached by rule id, so one
        // projectile keeps the same pass or fail for a rule until its state resets.
        return ProjectileSoundRules.find(ctx, r ->
                state.chance.computeIfAbsent(r.id, k -> r.target.rollChance(random)));
    }

    /**
     * Context is the entity type, the normalized gun id (from a null id when the getter is
     * absent), the speed as the length of the velocity vector, and the damage (NaN when
     * unavailable).
     */
    private static ProjectileSoundTarget.Ctx context(Entity projectile) {
        return new ProjectileSoundTarget.Ctx(
                projectile.m_6095_(),
                ProjectileSoundTarget.normalizeGunId(gunItemId(projectile)),
                projectile.m_20184_().m_82553_(),
                damage(projectile));
    }


    private static void sendToPlayer(ServerPlayer player, ProjectileSoundEntry entry, Vec3 pos, SoundSource source) {
        // The packet seed comes from the receiving player's random source; volume and pitch come
        // from the entry.
        player.f_8906_.m_9829_(new ClientboundSoundPacket(Holder.m_205709_(entry.event()), source,
                pos.f_82479_, pos.f_82480_, pos.f_82481_, entry.volume, entry.pitch, player.m_217043_().m_188505_()));
    }

    private static void sendToNearby(ServerLevel level, ProjectileSoundEntry entry, Vec3 pos, SoundSource source) {
        // Compared as squared distance: 32 blocks gives 1024.
        double max = AUDIBLE_RADIUS_BLOCKS * AUDIBLE_RADIUS_BLOCKS;
        int sent = 0;
        int players = 0;
        for (ServerPlayer player : level.m_6907_()) {
            players++;
            if (player.m_20238_(pos) <= max) {
                sendToPlayer(player, entry, pos, source);
                sent++;
            }
        }
        ProjectileSoundDebug.logBroadcast(entry, sent, players, pos);
    }

    static final double AUDIBLE_RADIUS_BLOCKS = 32.0;

    public static boolean enabled() {
        return Config.enableProjectileSounds;
    }


    // 按实体类缓存反射查到的 getter；查不到时缓存 MISSING
    private static final class ReflectionHolder {
        /**
         * Values are either a Method or MISSING; computeIfAbsent means each class is looked up
         * once and the result, found or not, is kept.
         */
        private static final Map<Class<?>, Object> GUN_ID = new ConcurrentHashMap<>();
        private static final Map<Class<?>, Object> DAMAGE = new ConcurrentHashMap<>();
        private static final Object MISSING = new Object();
    }

    private static String gunItemId(Entity projectile) {
        Object method = ReflectionHolder.GUN_ID.computeIfAbsent(projectile.getClass(), c -> findMethod(c, "getGunItemId"));
        if (method == ReflectionHolder.MISSING) {
            return null;
        }
        try {
            Object value = ((Method) method).invoke(projectile);
            // A return value that is not a String is treated as no gun id.
            return value instanceof String s ? s : null;
        } catch (Throwable t) {
            ProjectileSoundDebug.log("reflect:gunId", () -> "读 gunItemId 失败（SBW 结构变化？）：" + t);
            return null;
        }
    }

    private static float damage(Entity projectile) {
        Object method = ReflectionHolder.DAMAGE.computeIfAbsent(projectile.getClass(), c -> findMethod(c, "getDamage"));
        if (method == ReflectionHolder.MISSING) {
            return Float.NaN;
        }
        try {
            Object value = ((Method) method).invoke(projectile);
            // NaN stands for unknown damage, both when the value is not a Number and when the call
            // throws.
            return value instanceof Number n ? n.floatValue() : Float.NaN;
        } catch (Throwable t) {
            return Float.NaN;
        }
    }

    /**
     * getMethod sees only public methods, inherited ones included; any failure yields MISSING,
     * which the caller caches for that class.
     */
    private static Object findMethod(Class<?> clazz, String name) {
        try {
            Method m = clazz.getMethod(name);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException e) {
            return ReflectionHolder.MISSING;
        } catch (Throwable t) {
            return ReflectionHolder.MISSING;
        }
    }
}
