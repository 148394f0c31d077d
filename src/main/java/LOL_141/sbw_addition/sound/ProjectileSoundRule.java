/*
 * Parses one projectile sound rule from a data-pack JSON object into immutable fields: a target
 * filter, threshold-sorted whizz sounds, an optional flight loop, and four hit slots (block,
 * entity, vehicle, kill). parse fills each section with defaults and records problems in the
 * shared Warnings object instead of throwing, so a bad entry drops only that entry. At hit time a
 * caller picks a slot (entitySlotFor chooses between vehicle and entity). select or selectScaled
 * then resolves the sound for a material name, and suppressesSbw reports whether the built-in
 * sound should be silenced. ORDER ranks rules for the registry's first-match search.
 */
package LOL_141.sbw_addition.sound;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * 一份弹丸音效方案：目标 + 触发槽位。
 *
 * <h3>目标</h3>
 * <ol>
 *   <li>JSON 顶层 {@code "target": {...}} → 直接结构体过滤
 *       （见 {@link ProjectileSoundTarget}）；</li>
 *   <li>缺省 → 全体弹丸（globalRules）。</li>
 * </ol>
 * 指定实体的规则压过实体标签规则，实体标签规则压过全体规则；同一层内 priority 高者胜出。
 *
 * <h3>触发（{@code "hit"}部分，每个事件槽独立控制）</h3>
 * <ul>
 *   <li>{@code hit.block} —— 命中方块。默认 {@code material}；</li>
 *   <li>{@code hit.entity} —— 命中非载具生物。默认 {@code off}；</li>
 *   <li>{@code hit.vehicle} —— 命中载具。缺省 = 跟 {@code hit.entity} 一致；</li>
 *   <li>{@code hit.kill} —— 击杀。默认 {@code off}。</li>
 * </ul>
 * 每个槽都是一个小对象：{@code { "mode", "sound", "materials": {...}, "volume", "pitch" }}。
 * <ul>
 *   <li>{@code off} —— 彻底不播；</li>
 *   <li>{@code add} —— 播自定义 {@code sound}；若未配 sound 则回退到 {@code materials} 覆写表；</li>
 *   <li>{@code material} —— 按材质取音：{@code materials} 覆写表优先，其次 {@code sound}，最后默认材质表；</li>
 *   <li>{@code replace} —— 同 {@code add}，另外会退回默认材质表；解析到音效时压掉 SBW 自带音效；</li>
 *   <li>{@code mute} —— 压掉 SBW 自带音效但自己不播。</li>
 * </ul>
 * {@code volume} / {@code pitch} 作为系数乘到选中的音效上。
 * {@code materials} 覆写值省略 {@code volume/pitch} → 取系数 1。
 *
 * <h3>飞行</h3>
 * <ul>
 *   <li>{@code flight.whizz} ——「呼呼」音效列表，单个对象或数组均可</li>
 *   <li>{@code flight.loop} ——（可选）飞行中持续循环</li>
 * </ul>
 * 每个 whizz 条目：{@code { "sound", "threshold", "interval", "volume", "pitch" }}——见
 * {@link ProjectileSoundEntry#parse}。
 */
public final class ProjectileSoundRule {

    public enum Mode { OFF, ADD, MATERIAL, REPLACE, MUTE }

    /** 一个事件槽（block / entity("/vehicle") / kill）的触发配置。 */
    public static final class HitSlot {
        public final Mode mode;
        /** {@code add} / {@code replace}：优先播放。{@code material}：材质覆写取不到时的兜底。 */
        public final ProjectileSoundEntry sound;
        /** 材质名（小写）→ 覆写。 */
        public final Map<String, ProjectileSoundEntry> materials;
        public final float volumeScale;
        public final float pitchScale;

        HitSlot(Mode mode, ProjectileSoundEntry sound, Map<String, ProjectileSoundEntry> materials,
                float volumeScale, float pitchScale) {
            this.mode = mode; this.sound = sound; this.materials = materials;
            this.volumeScale = volumeScale; this.pitchScale = pitchScale;
        }

        /**
         * Only OFF counts as inactive; MUTE is active because, even though it plays nothing, it
         * still silences the built-in sound.
         */
        public boolean active() { return mode != Mode.OFF; }

        /**
         * 本槽真正要播的音效（未应用 volume/pitch），null = 不播。
         *
         * @param materialName 材质名，可为 null
         */
        public ProjectileSoundEntry select(String materialName) {
            // Trace for MATERIAL with materials {"stone": X} and sound S: "stone" gives X, "wood"
            // gives S, and null gives S. With no sound configured, "wood" falls through to the
            // built-in material table. In ADD and REPLACE an explicit sound wins over any
            // override.
            switch (mode) {
                case OFF, MUTE -> { return null; }
                case ADD, REPLACE -> {
                    // 显式配 sound = 自定义动作，优先；没配才退回材质解析
                    if (sound != null) return sound;
                    // With a null material name, ADD and REPLACE without an explicit sound return
                    // null and play nothing.
                    if (materialName != null) {
                        ProjectileSoundEntry o = materials.get(materialName);
                        if (o != null) return o;
                        // This is the only step where REPLACE differs from ADD: it falls back to
                        // the built-in material table, while ADD stops at the override map.
                        if (mode == Mode.REPLACE) return ProjectileSoundMaterials.entryFor(materialName);
                    }
                    return null;
                }
                default -> { // MATERIAL：覆写优先，其次 sound，最后默认材质表
                    if (materialName != null) {
                        ProjectileSoundEntry o = materials.get(materialName);
                        if (o != null) return o;
                    }
                    // 材质表没有 → 退回事件级 sound（没有对应材质就使用自定义音）
                    if (sound != null) return sound;
                    // 再退回内置默认材质表
                    return materialName == null ? null : ProjectileSoundMaterials.entryFor(materialName);
                }
            }
        }

        /** {@link #select} 的结果套上本槽 volume/pitch 系数。 */
        public ProjectileSoundEntry selectScaled(String materialName) {
            // A null from select passes through scaled unchanged, so null still means "play
            // nothing" after scaling.
            return scaled(select(materialName));
        }

        /** 是否应静掉 SBW 自带音效：MUTE 总是；MATERIAL / REPLACE 在解析到音效时（{@code materialName} 可 null）。 */
        public boolean suppressesSbw(String materialName) {
            if (mode == Mode.MUTE) return true;
            if (mode != Mode.MATERIAL && mode != Mode.REPLACE) return false; // OFF / ADD 保留 SBW 音效
            // Suppression reuses select, so it depends on whether this slot would actually play
            // something. For example, REPLACE with no sound and no override keeps the built-in
            // sound if the default table also yields null for that material.
            return select(materialName) != null;
        }

        public ProjectileSoundEntry scaled(ProjectileSoundEntry e) {
            // Applies this slot's volume and pitch factors through the entry's scale method; a
            // null entry stays null.
            return e == null ? null : e.scale(volumeScale, pitchScale);
        }
    }

    public final ResourceLocation id;
    public final boolean enabled;
    public final int priority;
    /** 标签与结构体选择器统一挂到这里。 */
    public final ProjectileSoundTarget target;
    /** 按 threshold 升序排列的「呼呼」声。 */
    public final List<ProjectileSoundEntry> whizz;
    /** 持续循环音（可选）。 */
    public final ProjectileSoundEntry loop;
    /**
     * Read from "exclude_owner" in parse, where it defaults to true when the key is absent.
     */
    public final boolean excludeOwner;
    /** 命中方块事件槽，默认 {@code material}。 */
    public final HitSlot hitBlock;
    /** 命中非载具生物事件槽，默认 {@code off}。 */
    public final HitSlot hitEntity;
    /** 命中载具事件槽，null = 跟 {@link #hitEntity} 一致。 */
    public final HitSlot hitVehicle;
    /** 击杀事件槽，默认 {@code off}。 */
    public final HitSlot hitKill;

    /**
     * Private, so every rule comes from parse, which fills all four hit slots; only hitVehicle may
     * be null.
     */
    private ProjectileSoundRule(ResourceLocation id, boolean enabled, int priority,
                                ProjectileSoundTarget target, List<ProjectileSoundEntry> whizz,
                                ProjectileSoundEntry loop, boolean excludeOwner,
                                HitSlot hitBlock, HitSlot hitEntity,
                                HitSlot hitVehicle, HitSlot hitKill) {
        this.id = id; this.enabled = enabled; this.priority = priority;
        this.target = target;
        this.whizz = whizz;
        this.loop = loop;
        this.excludeOwner = excludeOwner;
        this.hitBlock = hitBlock; this.hitEntity = hitEntity;
        this.hitVehicle = hitVehicle; this.hitKill = hitKill;
    }

    /** 排序从高到低：priority ↓ → 选择器特异度 ↓ → id 字典序（最终平手，完全确定性）。 */
    public static final Comparator<ProjectileSoundRule> ORDER =
        Comparator.<ProjectileSoundRule>comparingInt(r -> r.priority).reversed()
            .thenComparing(Comparator.<ProjectileSoundRule>comparingInt(r -> r.target.specificity()).reversed())
            .thenComparing(r -> r.id.toString());

    /**
     * Defaults are enabled true, priority 0 and exclude_owner true. ctx is the rule id text, and
     * nested sections extend it (for example id + ".hit.block") so that warnings point at the
     * field.
     */
    public static ProjectileSoundRule parse(ResourceLocation id, JsonObject o, ProjectileSoundJson.Warnings w) {
        String ctx = id.toString();
        boolean enabled = ProjectileSoundJson.optBool(o, "enabled", true, w, ctx);
        int priority = ProjectileSoundJson.optInt(o, "priority", 0, w, ctx);
        boolean excludeOwner = ProjectileSoundJson.optBool(o, "exclude_owner", true, w, ctx);

        // target 选择器（缺省 = 匹配全部）
        JsonObject targetObj = ProjectileSoundJson.asObject(o.get("target"));
        // When "target" is absent or asObject yields null, the rule matches everything, and the
        // registry files it with the global rules.
        ProjectileSoundTarget target = targetObj == null ? ProjectileSoundTarget.any()
            : ProjectileSoundTarget.parse(targetObj, w, ctx + ".target");

        // 飞行音效
        JsonObject flight = ProjectileSoundJson.asObject(o.get("flight"));
        // Without a "flight" object the rule keeps an empty whizz list and a null loop.
        List<ProjectileSoundEntry> whizz = new ArrayList<>();
        ProjectileSoundEntry loopE = null;
        if (flight != null) {
            whizz = parseWhizz(flight, w, ctx + ".flight.whizz");
            // The loop entry gets defaults of threshold 0.0 and interval 4, and a warning when it
            // has no "sound".
            loopE = parseEntryValue(flight.get("loop"), w, ctx + ".flight.loop",
                1.0F, 1.0F, 0.0, 4, true);
        }

        // 命中音效
        JsonObject hit = ProjectileSoundJson.asObject(o.get("hit"));
        // block：默认 material
        HitSlot slotBlock = hit == null ? new HitSlot(Mode.MATERIAL, null, Map.of(), 1f, 1f)
            : parseSlot(ProjectileSoundJson.asObject(hit.get("block")), w, ctx + ".hit.block", Mode.MATERIAL, false);
        // entity：默认 off
        HitSlot slotEntity = hit == null ? new HitSlot(Mode.OFF, null, Map.of(), 1f, 1f)
            : parseSlot(ProjectileSoundJson.asObject(hit.get("entity")), w, ctx + ".hit.entity", Mode.OFF, false);
        // vehicle：缺省 → 跟 entity 一致
        HitSlot slotVehicle = null;
        // The vehicle slot is parsed only when the key is present and not JSON null, and even then
        // parseSlot returns null for mode "inherit". A null slot makes entitySlotFor and
        // slotNameFor fall back to the entity slot.
        if (hit != null && hit.has("vehicle") && !hit.get("vehicle").isJsonNull())
            slotVehicle = parseSlot(ProjectileSoundJson.asObject(hit.get("vehicle")), w, ctx + ".hit.vehicle",
                Mode.OFF, true);
        // kill：默认 off
        HitSlot slotKill = hit == null ? new HitSlot(Mode.OFF, null, Map.of(), 1f, 1f)
            : parseSlot(ProjectileSoundJson.asObject(hit.get("kill")), w, ctx + ".hit.kill", Mode.OFF, false);

        // Every flight and hit section has already been resolved to concrete defaults, so the
        // constructor never reads JSON.
        return new ProjectileSoundRule(id, enabled, priority, target, whizz, loopE, excludeOwner,
            slotBlock, slotEntity, slotVehicle, slotKill);
    }

    /** 命中生物事件槽：载具优先用 vehicle 槽，没配则回退 entity。 */
    public HitSlot entitySlotFor(boolean vehicle) {
        // Example: when vehicle is true and "hit.vehicle" was omitted or set to inherit, the
        // entity slot is returned.
        return vehicle && hitVehicle != null ? hitVehicle : hitEntity;
    }

    public static String slotNameFor(ProjectileSoundRule r, boolean vehicle) {
        // Uses the same condition as entitySlotFor, so the returned label always names the slot
        // that entitySlotFor would pick.
        return (vehicle && r.hitVehicle != null) ? "hit.vehicle" : "hit.entity";
    }

    // ---------------------------------------------------------------- 内部

    /**
     * 解析 {@code flight.whizz}：单个对象或数组都接受（{@link #parseEntryValue} 自带告警与跳过，
     * 这里只负责结构摊平）。threshold {@code <= 0} 的条目只登记告警再跳过，
     * 不让一条错配置卡死整份规则的加载。
     */
    private static List<ProjectileSoundEntry> parseWhizz(JsonObject flight, ProjectileSoundJson.Warnings w,
                                                        String ctx) {
        // A missing or JSON null "whizz" yields an empty list, which is not a warning.
        List<ProjectileSoundEntry> out = new ArrayList<>();
        JsonElement whizz = flight.get("whizz");
        if (whizz == null || whizz.isJsonNull()) return out;
        List<JsonElement> items = new ArrayList<>();
        // A single value is wrapped so that both shapes run through the same loop.
        if (whizz.isJsonArray()) whizz.getAsJsonArray().forEach(items::add);
        else items.add(whizz);
        for (JsonElement it : items) {
            // Whizz entries default to threshold 4.0 and interval 0, so a bare "ns:id" string
            // becomes an entry at threshold 4.0.
            ProjectileSoundEntry e = parseEntryValue(it, w, ctx,
                1.0F, 1.0F, 4.0, 0, true);
            if (e != null) {
                // An explicit threshold of 0 or below is warned and skipped here. Entries that
                // parseEntryValue already rejected arrive as null and are skipped without a second
                // warning.
                if (e.threshold <= 0) {
                    w.add(ctx + ": threshold 必须大于 0（" + e.sound + " 已忽略）");
                    continue;
                }
                out.add(e);
            }
        }
        // Sorted ascending by threshold; List.sort is stable, so entries with equal thresholds
        // keep their file order.
        out.sort(Comparator.comparingDouble(e -> e.threshold));
        return out;
    }

    /**
     * @param inherit 允许 {@code "mode":"inherit"}（返回 null，沿用 entity 槽）——仅 vehicle 槽用
     */
    private static HitSlot parseSlot(JsonObject o, ProjectileSoundJson.Warnings w, String ctx,
                                     Mode defaultMode, boolean inherit) {
        // A missing slot object gives defaultMode with no sound, no overrides and factors of 1.
        if (o == null) return new HitSlot(defaultMode, null, Map.of(), 1f, 1f);
        Mode mode = defaultMode;
        String m = ProjectileSoundJson.optString(o, "mode", null);
        if (m != null) {
            // Mode names are trimmed and compared case-insensitively, so " Replace " selects
            // REPLACE; the aliases listed in the switch map to the same modes.
            String key = m.trim().toLowerCase(java.util.Locale.ROOT);
            // "inherit" is honoured only when the caller allows it; in the other slots it reaches
            // the default branch, which warns and keeps defaultMode.
            if (inherit && (key.equals("inherit") || key.equals("inherited"))) return null;
            switch (key) {
                case "off", "none", "disable" -> mode = Mode.OFF;
                case "add", "on" -> mode = Mode.ADD;
                case "material", "by_material" -> mode = Mode.MATERIAL;
                case "replace" -> mode = Mode.REPLACE;
                case "mute", "silent", "silence" -> mode = Mode.MUTE;
                // An unknown mode is reported but not fatal, and the slot keeps defaultMode.
                default -> w.add(ctx + ": 未知 mode \"" + m + "\"（可选 off / add / material / replace / mute"
                    + (inherit ? " / inherit" : "") + "）");
            }
        }
        // These become the slot's volume and pitch factors, not the entry volume; both default to
        // 1.
        float fileVolume = ProjectileSoundJson.optFloat(o, "volume", 1f, w, ctx);
        float filePitch = ProjectileSoundJson.optFloat(o, "pitch", 1f, w, ctx);
        // The slot sound uses defaults of volume 1, pitch 1, threshold 0 and interval 0.
        ProjectileSoundEntry e = parseEntryValue(o.get("sound"), w, ctx + ".sound",
            1.0F, 1.0F, 0.0, 0, true);
        Map<String, ProjectileSoundEntry> mats = new LinkedHashMap<>();
        JsonObject mo = ProjectileSoundJson.asObject(o.get("materials"));
        if (mo != null) {
            for (Map.Entry<String, JsonElement> me : mo.entrySet()) {
                ProjectileSoundEntry override = parseEntryValue(me.getValue(), w,
                    ctx + ".materials." + me.getKey(),
                    1.0F, 1.0F, 0.0, 0, true);
                // Keys are lowercased, so select must be given lowercase material names. If
                // "Stone" and "stone" both appear, the one iterated later overwrites the other.
                // Overrides that fail to parse are left out of the map.
                if (override != null) mats.put(me.getKey().toLowerCase(java.util.Locale.ROOT), override);
            }
        }
        // All modes keep both the sound and the overrides; select decides which of them a mode
        // consults.
        return new HitSlot(mode, e, mats, fileVolume, filePitch);
    }

    /**
     * Accepts either a "ns:id" string, which takes all of the given defaults, or an object, which
     * ProjectileSoundEntry.parse reads with the same defaults. It returns null for null input,
     * JSON null, an unusable id, a value that is neither form, or an object without "sound".
     */
    static ProjectileSoundEntry parseEntryValue(JsonElement el, ProjectileSoundJson.Warnings w,
                                                String ctx,
                                                float defaultVolume, float defaultPitch,
                                                double defaultThreshold, int defaultInterval,
                                                boolean warnWhenIdMissing) {
        if (el == null || el.isJsonNull()) return null;
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            ResourceLocation id = ProjectileSoundJson.parseId(el.getAsString(), w, ctx);
            return id == null ? null : ProjectileSoundEntry.fromId(id, defaultVolume, defaultPitch,
                null, defaultThreshold, defaultInterval);
        }
        JsonObject o = ProjectileSoundJson.asObject(el);
        if (o == null) {
            // Arrays, numbers and booleans end up here; the raw element is included in the
            // warning.
            w.add(ctx + ": 需要 \"ns:id\" 或对象，实际是 " + el);
            return null;
        }
        ResourceLocation id = ProjectileSoundJson.optId(o, "sound", w, ctx);
        // null is returned either way; warnWhenIdMissing only decides whether a warning is logged.
        if (id == null) {
            if (warnWhenIdMissing) w.add(ctx + ": 缺少 \"sound\" 字段，已忽略这条音效");
            return null;
        }
        return ProjectileSoundEntry.parse(o, id, defaultVolume, defaultPitch,
            defaultThreshold, defaultInterval, w, ctx);
    }

    public String describe() {
        // Combines the id, the priority and the target's own description into one line of text.
        return id + " (priority=" + priority + ", " + target.describe() + ")";
    }
}
