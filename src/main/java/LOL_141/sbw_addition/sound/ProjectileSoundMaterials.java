/*
 * Maps a block state to a named hit-sound material and its ProjectileSoundEntry. The built-in
 * materials from builtins() are merged with JSON files under DIRECTORY each time LISTENER reloads,
 * and load() swaps the result into the static MATERIALS map and sets fallbackName. find() asks
 * every Material for a score (explicit block beats tag, and tag beats sound type), breaks ties by
 * priority and then by name, and falls back to fallback() when nothing scores. Until the first
 * reload the map is empty, so find(), fallback() and materialOf() return null.
 */
package LOL_141.sbw_addition.sound;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * 子弹落点方块 → 音效的「材质表」。
 *
 * <p>一个 {@link Material} = 一组「会发出同一种撞击声」的方块：metal / stone / wood / sand / ice …
 *
 * <pre>
 * // projectile_materials/deepslate.json
 * { "blocks": ["minecraft:deepslate"],
 *   "tags": ["minecraft:base_stone_overworld", "#forge:glass_panes"],
 *   "sound_types": ["METAL", "GRAVEL"],
 *   "sound": "minecraft:block.deepslate.break" }
 * </pre>
 *
 * 匹配顺序（高 → 低，命中更具体的优先）：
 * <ol>
 *   <li>{@code blocks} 显式列出（最精确）</li>
 *   <li>{@code tags}（可带或不带前缀 {@code #}）</li>
 *   <li>{@code sound_types}（按 {@link SoundType} 静态字段名，如 METAL/STONE/WOOD）</li>
 *   <li>都没有 → 用默认材质（{@code "default": true} 标记的，否则 stone）</li>
 * </ol>
 *
 * {@code sound} = 这类材质被打中时播放的音效；缺少时该材质文件被忽略。
 */
public final class ProjectileSoundMaterials {

    private ProjectileSoundMaterials() {}

    /**
     * The resource-reload listener reads JSON files from this folder and keys each one by its path
     * without the extension, so files in nested folders are found as well.
     */
    public static final String DIRECTORY = "projectile_materials";

    /** 资源重载监听器（{@code /reload} 会重新调用 {@link #load}）。 */
    public static final SimpleJsonResourceReloadListener LISTENER =
            new SimpleJsonResourceReloadListener(ProjectileSoundJson.GSON, DIRECTORY) {
                // Runs on each resource reload with every parsed JSON file in the folder. Passing
                // the whole map on means load() rebuilds the material set from scratch each time
                // rather than adding to it.
                @Override
                protected void apply(Map<ResourceLocation, JsonElement> object,
                                     ResourceManager resourceManager,
                                     ProfilerFiller profiler) {
                    ProjectileSoundMaterials.load(object);
                }
            };

    /** 名字(小写) → 材质 */
    private static final Map<String, Material> MATERIALS = new LinkedHashMap<>();

    /**
     * 没有任何匹配命中时使用的「默认材质」名（初始为 stone，可由 JSON 里 {@code "default": true} 标记覆盖）。
     */
    private static volatile String fallbackName = "stone";

    /**
     * 一个材质定义。载入时把 tag 字符串解析成 {@link TagKey}，判定时走
     * {@link ForgeRegistries#BLOCKS} 与 {@link BlockState#m_204336_(TagKey)}。
     */
    public static final class Material {
        /**
         * This is the lowercase key the material is stored under in MATERIALS, and also the last
         * tie-breaker in find().
         */
        public final String name;
        /** 平手时优先级高者胜（数字大优先）。 */
        public final int priority;
        /** 该材质被击中时播放的音效配置。 */
        public final ProjectileSoundEntry sound;
        /**
         * These lists stay mutable and are filled after construction by parseMaterial() or the
         * add* helpers. Only soundTypes is checked for duplicates; a duplicate block or tag does
         * no harm because matching only uses contains.
         */
        public final List<ResourceLocation> blocks = new ArrayList<>();
        public final List<TagKey<Block>> tags = new ArrayList<>();
        public final List<SoundType> soundTypes = new ArrayList<>();

        /**
         * Only builtins() and parseMaterial() create instances.
         */
        Material(String name, int priority, ProjectileSoundEntry sound) {
            this.name = name;
            this.priority = priority;
            this.sound = sound;
        }

        /** 给定方块状态，返回匹配强度（高者胜，-1=不命中）。 */
        int score(BlockState state) {
            // The checks run in order and return at the first hit, so a material that lists a
            // block and also one of its tags scores only TIER_BLOCKS (4), never a sum. A null
            // registry id simply skips the block check.
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(state.m_60734_());
            if (id != null && this.blocks.contains(id)) return TIER_BLOCKS;
            for (TagKey<Block> t : this.tags) {
                // Returns at the first matching tag, so the order of the tags has no effect on the
                // result.
                if (state.m_204336_(t)) return TIER_TAGS;
            }
            if (!this.soundTypes.isEmpty() && this.soundTypes.contains(state.m_60827_())) return TIER_SOUND_TYPES;
            return -1;
        }
    }

    /**
     * Only the relative order of these tiers matters, because find() compares scores and never
     * adds them. A block match (4) beats any tag match (2) whatever the priorities are.
     */
    private static final int TIER_BLOCKS = 4;
    private static final int TIER_TAGS = 2;
    private static final int TIER_SOUND_TYPES = 1;

    // ───────────────────────────────── 查询 ─────────────────────────────────

    public static Map<String, Material> materials() {
        // This returns the live map, not a copy. Its contents are replaced on every reload, so
        // callers should not hold on to it or change it.
        return MATERIALS;
    }

    /** 按材质名取音效；找不到返回 null。 */
    public static ProjectileSoundEntry entryFor(String name) {
        // Keys are stored in lowercase, so lookups are case-insensitive; for example "METAL" finds
        // "metal". A null name yields null.
        Material m = name == null ? null : MATERIALS.get(name.toLowerCase(Locale.ROOT));
        return m == null ? null : m.sound;
    }

    /**
     * 方块 → 命中材质（命中强度最高，其次 priority 高者，再其次字典序小者）；都不命中时返回 {@link #fallback}。
     */
    public static Material find(BlockState state) {
        // Example: a block in a tag of metal (score 2) and with a sound type of stone (score 1)
        // gives metal. If metal and stone both score 2 at priority 10, "metal" < "stone" decides,
        // so the result does not depend on map order. On the first hit bestScore is -1, so the
        // first clause always takes it; the best != null guards only matter on later ties.
        Material best = null;
        int bestScore = -1;
        for (Material m : MATERIALS.values()) {
            int s = m.score(state);
            if (s < 0) continue;
            if (s > bestScore
                    || (s == bestScore && best != null && m.priority > best.priority)
                    || (s == bestScore && best != null && m.priority == best.priority && m.name.compareTo(best.name) < 0)) {
                bestScore = s;
                best = m;
            }
        }
        // This is null only when MATERIALS is empty, that is, before the first reload.
        return best != null ? best : fallback();
    }

    /** 没有任何命中时使用的「默认材质」：{@code fallbackName} 对应的材质，不存在则取第一个。 */
    public static Material fallback() {
        // After any load the built-ins are present, so the first entry in insertion order is the
        // built-in "metal".
        Material m = MATERIALS.get(fallbackName);
        if (m != null) return m;
        return MATERIALS.isEmpty() ? null : MATERIALS.values().iterator().next();
    }

    // ───────────────────────────────── 载入 ─────────────────────────────────

    private static void load(Map<ResourceLocation, JsonElement> object) {
        // Warnings are collected across every file and handed to the debug hook at the end instead
        // of stopping the load.
        ProjectileSoundJson.Warnings w = new ProjectileSoundJson.Warnings();
        // This copies fresh built-ins. A JSON file with the same name replaces that built-in
        // completely, with no merging, but keeps the built-in's place in iteration order.
        Map<String, Material> mats = new LinkedHashMap<>(builtins());
        String fallback = "stone";
        // The TreeMap makes the processing order depend only on the sorted ids. When two files
        // reduce to the same name, the later one in that order replaces the earlier, whatever
        // order the map arrived in.
        for (Map.Entry<ResourceLocation, JsonElement> e : new TreeMap<>(object).entrySet()) {
            // 只取最后一段做材质名：「a/b/metal」→「metal」
            String name = e.getKey().m_135815_();
            int slash = name.lastIndexOf('/');
            if (slash >= 0) name = name.substring(slash + 1);
            // A top-level value that is not an object gives null here; the file is skipped with a
            // warning.
            JsonObject obj = ProjectileSoundJson.asObject(e.getValue());
            if (obj == null) {
                w.add(e.getKey() + ": 顶层必须是 JSON 对象");
                continue;
            }
            // The namespace is dropped and the name lowercased, so "a:x/Metal" and "b:metal" both
            // become "metal".
            Material m = parseMaterial(name.toLowerCase(Locale.ROOT), obj, w, e.getKey().toString());
            if (m != null) {
                mats.put(m.name, m);
                // "default" is read only for files that parsed. A file with no sound is never
                // stored and so can never become the fallback.
                if (ProjectileSoundJson.optBool(obj, "default", false, w, e.getKey().toString())) {
                    fallback = m.name; // 多个都标了 default：按 id 排序靠后者胜出
                }
            }
        }
        // The new set is fully built before the shared map is touched, so files that raised
        // warnings still leave a complete set of built-ins plus every valid file.
        MATERIALS.clear();
        MATERIALS.putAll(mats);
        // 默认材质名不存在 → 退化用第一个材质
        fallbackName = mats.containsKey(fallback) ? fallback : (mats.isEmpty() ? fallback : mats.keySet().iterator().next());
        // The debug hook gets the final map, all warnings, and the chosen fallback name.
        ProjectileSoundDebug.onMaterialsLoaded(MATERIALS, w, fallbackName);
    }

    /** @param file 该材质文件的人类可读路径（用于告警定位） */
    private static Material parseMaterial(String name, JsonObject o,
                                          ProjectileSoundJson.Warnings w, String file) {
        // "sound" is the one required key; without it the whole file is dropped and null tells
        // load() to skip it.
        ResourceLocation sound = ProjectileSoundJson.optId(o, "sound", w, file);
        if (sound == null) {
            w.add(file + ": 缺少 \"sound\"（材质必须有音效），已忽略");
            return null;
        }
        // parse() reads the remaining sound settings from the same JSON object, using the literal
        // values passed here as defaults.
        ProjectileSoundEntry entry = ProjectileSoundEntry.parse(o, sound, 1.0f, 1.0f, 0.0, 0, w, file);
        // Priority defaults to 0, below the built-ins' 10. Example: a JSON "concrete" tag match
        // ties stone's tag match at score 2, so stone wins unless concrete sets a priority above
        // 10.
        Material m = new Material(name, ProjectileSoundJson.optInt(o, "priority", 0, w, file), entry);

        for (String b : ProjectileSoundJson.optStringList(o, "blocks", w, file)) {
            ResourceLocation rl = ProjectileSoundJson.parseId(b, w, file + ".blocks");
            if (rl != null) m.blocks.add(rl);
        }
        for (String t : ProjectileSoundJson.optStringList(o, "tags", w, file)) {
            // Only one leading '#' is removed, so "#forge:glass" and "forge:glass" give the same
            // tag.
            if (t.startsWith("#")) t = t.substring(1);
            ResourceLocation rl = ProjectileSoundJson.parseId(t, w, file + ".tags");
            if (rl != null) m.tags.add(TagKey.m_203882_(Registries.f_256747_, rl));
        }
        List<String> st = ProjectileSoundJson.optStringList(o, "sound_types", w, file);
        if (!st.isEmpty()) {
            // The reflective table is built only when some file actually uses sound_types.
            Map<String, SoundType> known = soundTypeFields();
            for (String s : st) {
                // Input is trimmed and uppercased to match the field-name keys; for example "
                // metal " looks up "METAL". Unknown names add a warning listing up to ten valid
                // names, and repeated names are added only once.
                SoundType t = known.get(s.trim().toUpperCase(Locale.ROOT));
                if (t == null) {
                    w.add(file + ".sound_types: 未知的 SoundType \"" + s + "\"（可用："
                            + preview(known.keySet()) + "）");
                } else if (!m.soundTypes.contains(t)) {
                    m.soundTypes.add(t);
                }
            }
        }
        return m;
    }

    /**
     * 返回方块对应的材质名（同 {@link #find}，包含 {@link #fallback}；没有任何材质时返回 null）。
     */
    public static String materialOf(BlockState state) {
        // The result is null only when no materials are loaded at all; otherwise find() always
        // yields the best match or the fallback.
        Material m = find(state);
        return m == null ? null : m.name;
    }

    // ───────────────────────────────── 工具 ─────────────────────────────────

    /** 枚举 {@link SoundType} 的静态字段（METAL/GRAVEL/STONE/…）供 sound_types 解析。 */
    private static Map<String, SoundType> soundTypeFieldsCache;

    /**
     * The table is built once and cached for the life of the class. It holds only public static
     * fields declared with exactly the type SoundType, keyed by uppercased field name. Fields that
     * cannot be read are skipped silently.
     */
    private static Map<String, SoundType> soundTypeFields() {
        if (soundTypeFieldsCache == null) {
            Map<String, SoundType> m = new LinkedHashMap<>();
            for (Field f : SoundType.class.getFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || f.getType() != SoundType.class) continue;
                try {
                    m.put(f.getName().toUpperCase(Locale.ROOT), (SoundType) f.get(null));
                } catch (ReflectiveOperationException ignored) {}
            }
            soundTypeFieldsCache = m;
        }
        return soundTypeFieldsCache;
    }

    private static String preview(Iterable<String> names) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (String s : names) {
            // With 12 names the output shows the first ten followed by " …". With exactly ten, the
            // loop ends before an eleventh pass, so no ellipsis is added.
            if (i++ == 10) { sb.append(" …"); break; }
            if (sb.length() > 0) sb.append(", ");
            sb.append(s);
        }
        return sb.toString();
    }

    // ─────────────────── 内置材质内容 ───────────────────

    /** 默认音效：音效键 = {@code sbw_addition:projectile.hit.<材质名>}。 */
    private static Map<String, Material> builtins() {
        // Each call builds new Material objects, so a reload never changes the lists of materials
        // from the previous load. The insertion order here (metal, stone, wood, sand, ice) is the
        // order find() iterates and the order fallback() falls back to.
        Map<String, Material> m = new LinkedHashMap<>();

        // metal — 金属
        Material metal = new Material("metal", 10, new ProjectileSoundEntry(builtinSound("metal"), 1.0f, 1.0f, null, 0.0, 0));
        addSoundTypes(metal,
                SoundType.f_56743_, SoundType.f_56749_, SoundType.f_56728_, SoundType.f_56762_,
                SoundType.f_56727_, SoundType.f_154663_, SoundType.f_56725_);
        // Blocks with no registry id are skipped rather than stored as null.
        addBlocks(metal,
                Blocks.f_50183_, Blocks.f_50166_, Blocks.f_50376_, Blocks.f_50256_, Blocks.f_50332_,
                Blocks.f_50322_, Blocks.f_50323_, Blocks.f_50324_, Blocks.f_50680_,
                Blocks.f_152587_, Blocks.f_50184_, Blocks.f_50681_, Blocks.f_50682_,
                Blocks.f_50729_, Blocks.f_50721_, Blocks.f_50722_,
                Blocks.f_50075_, Blocks.f_50074_,
                Blocks.f_152504_, Blocks.f_152598_, Blocks.f_152599_, Blocks.f_152600_);
        addTags(metal,
                "forge:storage_blocks/iron", "forge:storage_blocks/copper", "forge:storage_blocks/gold",
                "forge:storage_blocks/steel", "forge:storage_blocks/bronze", "forge:storage_blocks/lead",
                "forge:storage_blocks/nickel", "forge:storage_blocks/silver", "forge:storage_blocks/tin",
                "forge:storage_blocks/zinc", "forge:storage_blocks/aluminum", "forge:storage_blocks/osmium");
        m.put(metal.name, metal);

        // stone — 石头
        Material stone = new Material("stone", 10, new ProjectileSoundEntry(builtinSound("stone"), 1.0f, 1.0f, null, 0.0, 0));
        addSoundTypes(stone,
                SoundType.f_56742_, SoundType.f_154677_, SoundType.f_56718_, SoundType.f_56719_,
                SoundType.f_56710_, SoundType.f_56713_, SoundType.f_154653_, SoundType.f_154675_);
        addBlocks(stone,
                Blocks.f_50069_,
                Blocks.f_50652_,
                Blocks.f_50079_,
                Blocks.f_50470_,
                Blocks.f_50222_,
                Blocks.f_50076_,
                Blocks.f_50197_,
                Blocks.f_50443_,
                Blocks.f_50080_,
                Blocks.f_50723_,
                Blocks.f_50752_,
                Blocks.f_50094_,
                Blocks.f_50620_,
                Blocks.f_50619_,
                Blocks.f_50061_,
                Blocks.f_50286_,
                Blocks.f_50455_,
                Blocks.f_50255_,
                Blocks.f_50679_,
                Blocks.f_50623_,
                Blocks.f_50625_,
                Blocks.f_50621_,
                Blocks.f_50617_,
                Blocks.f_50624_,
                Blocks.f_50569_);
        addTags(stone,
                "minecraft:base_stone_overworld", "minecraft:base_stone_nether", "minecraft:stone_bricks",
                "minecraft:walls", "forge:stone", "forge:cobblestone", "forge:sandstone", "forge:obsidian");
        m.put(stone.name, stone);

        // wood — 木头
        Material wood = new Material("wood", 10, new ProjectileSoundEntry(builtinSound("wood"), 1.0f, 1.0f, null, 0.0, 0));
        addSoundTypes(wood,
                SoundType.f_56736_, SoundType.f_56754_, SoundType.f_56755_, SoundType.f_56756_,
                SoundType.f_56748_, SoundType.f_56763_,
                SoundType.f_56711_,
                SoundType.f_56712_,
                SoundType.f_56714_,
                SoundType.f_56760_,
                SoundType.f_56757_,
                SoundType.f_56758_,
                SoundType.f_56759_,
                SoundType.f_56761_,
                SoundType.f_56741_,
                SoundType.f_154669_);
        addBlocks(wood,
                Blocks.f_50091_,
                Blocks.f_50078_,
                Blocks.f_244299_,
                Blocks.f_50618_,
                Blocks.f_50622_,
                Blocks.f_50715_,
                Blocks.f_50065_,
                Blocks.f_50131_,
                Blocks.f_50616_,
                Blocks.f_50155_,
                Blocks.f_50718_,
                Blocks.f_50717_);
        addTags(wood,
                "minecraft:logs", "minecraft:planks",
                "minecraft:wooden_doors", "minecraft:wooden_trapdoors", "minecraft:wooden_stairs",
                "minecraft:wooden_slabs", "minecraft:wooden_fences", "minecraft:fence_gates",
                "forge:chests/wooden");
        m.put(wood.name, wood);

        // sand — 沙/土
        Material sand = new Material("sand", 10, new ProjectileSoundEntry(builtinSound("sand"), 1.0f, 1.0f, null, 0.0, 0));
        addSoundTypes(sand,
                SoundType.f_56746_,
                SoundType.f_56739_,
                SoundType.f_56740_,
                SoundType.f_56752_,
                SoundType.f_222469_,
                SoundType.f_56716_,
                SoundType.f_56717_,
                SoundType.f_56747_,
                SoundType.f_154681_);
        addBlocks(sand,
                Blocks.f_49992_,
                Blocks.f_49993_,
                Blocks.f_49994_,
                Blocks.f_50493_,
                Blocks.f_50546_,
                Blocks.f_152549_,
                Blocks.f_50599_,
                Blocks.f_50195_,
                Blocks.f_50093_,
                Blocks.f_152481_,
                Blocks.f_50135_,
                Blocks.f_50136_,
                Blocks.f_50129_,
                Blocks.f_220864_,
                Blocks.f_220834_);
        addTags(sand,
                "minecraft:sand", "minecraft:dirt", "minecraft:terracotta",
                "forge:sand", "forge:gravel", "forge:dirt");
        m.put(sand.name, sand);

        // ice — 冰/玻璃
        Material ice = new Material("ice", 10, new ProjectileSoundEntry(builtinSound("ice"), 1.0f, 1.0f, null, 0.0, 0));
        addSoundTypes(ice,
                SoundType.f_56744_,
                SoundType.f_154654_,
                SoundType.f_154655_,
                SoundType.f_154656_,
                SoundType.f_154657_,
                SoundType.f_154658_,
                SoundType.f_154662_,
                SoundType.f_154676_);
        addBlocks(ice,
                Blocks.f_50126_,
                Blocks.f_50354_,
                Blocks.f_50568_,
                Blocks.f_50449_,
                Blocks.f_50127_,
                Blocks.f_50125_,
                Blocks.f_152499_,
                Blocks.f_50058_,
                Blocks.f_50185_,
                Blocks.f_152498_,
                Blocks.f_50273_,
                Blocks.f_50386_,
                Blocks.f_50141_,
                Blocks.f_152490_,
                Blocks.f_152491_);
        // With these tags, a block in both the glass tags and a stone tag ties at score 2 and
        // priority 10, and "ice" < "stone" picks ice.
        addTags(ice, "forge:glass", "forge:glass_panes", "minecraft:ice");
        m.put(ice.name, ice);

        return m;
    }

    private static ResourceLocation builtinSound(String material) {
        // The id is "sbw_addition:projectile.hit.<material>", so a material named "wood" plays
        // "sbw_addition:projectile.hit.wood".
        return ResourceLocation.m_135820_("sbw_addition:projectile.hit." + material);
    }

    private static void addSoundTypes(Material m, SoundType... types) {
        // No duplicate check is made; passing the same sound type twice only repeats an entry that
        // contains() treats the same.
        for (SoundType t : types) m.soundTypes.add(t);
    }

    private static void addBlocks(Material m, net.minecraft.world.level.block.Block... blocks) {
        for (net.minecraft.world.level.block.Block b : blocks) {
            ResourceLocation id = ForgeRegistries.BLOCKS.getKey(b);
            if (id != null) m.blocks.add(id);
        }
    }

    private static void addTags(Material m, String... tagIds) {
        for (String id : tagIds) {
            // Unlike the JSON path, no leading '#' is removed here, so these ids must be given
            // bare.
            m.tags.add(TagKey.m_203882_(Registries.f_256747_,
                    ResourceLocation.m_135820_(id)));
        }
    }

}
