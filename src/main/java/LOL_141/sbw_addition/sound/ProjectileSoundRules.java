/*
 * Holds the loaded projectile sound rules and picks the rule that applies to a projectile. The
 * reload listener passes every JSON file in the directory to load. load parses the enabled rules
 * and splits them into per-entity lists, tag rules and global rules. It sorts each group by
 * ProjectileSoundRule.ORDER and publishes immutable copies through volatile fields. find searches
 * those groups in that order and returns the first rule whose target matches and whose chance
 * roll, supplied by the caller, passes.
 */
package LOL_141.sbw_addition.sound;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * 弹丸音效方案注册表：随数据包重载。
 *
 * <h3>规则匹配（first-match-wins，确定性）</h3>
 * <ol>
 *   <li>先查 {@link #byEntity}（target 里列了实体 id 的规则）；</li>
 *   <li>没命中 → 按实体标签筛选的规则；</li>
 *   <li>还没命中 → 全体规则；</li>
 *   <li>全不中 → 返回 null。</li>
 * </ol>
 * 每一层都按 {@link ProjectileSoundRule#ORDER} 排序，取第一条 target 匹配且通过概率判定的规则。
 *
 * <h3>线程安全</h3>
 * 全部索引是 volatile 引用指向一次构建后不可变的集合。reload 时先构建新索引，
 * 再整体替换这些 volatile 字段，读侧不会看到构建到一半的集合。
 */
public final class ProjectileSoundRules {

    /** MC 数据包目录名：data/&lt;ns&gt;/projectile_sounds/**。 */
    public static final String DIRECTORY = "projectile_sounds";

    /**
     * apply receives the data-pack JSON keyed by resource id and hands it straight to load, which
     * replaces the whole rule set each time.
     */
    public static final SimpleJsonResourceReloadListener LISTENER =
        new SimpleJsonResourceReloadListener(ProjectileSoundJson.GSON, DIRECTORY) {
            @Override
            protected void apply(Map<ResourceLocation, JsonElement> jsons, ResourceManager mgr,
                                 ProfilerFiller profiler) {
                load(jsons);
            }
        };

    /** 每次 reload +1。 */
    private static final AtomicInteger VERSION = new AtomicInteger();

    /*
     * 以下三个索引每次 reload 构建一全新实例，再一次性替换（可见性：volatile 写发布）。
     * 读侧只取引用、不遍历可变集合。
     */
    private static volatile Map<ResourceLocation, List<ProjectileSoundRule>> byEntity = Map.of();
    private static volatile List<ProjectileSoundRule> tagRules = List.of();
    private static volatile List<ProjectileSoundRule> globalRules = List.of();
    private static volatile int count;

    private ProjectileSoundRules() {}

    /** 规则表版本号（reload 计数）。 */
    public static int version() { return VERSION.get(); }

    /**
     * Number of enabled rules from the last load; a rule that lists several entity ids is counted
     * once.
     */
    public static int count() { return count; }

    public static boolean isEmpty() { return count == 0; }

    /** 规则的概率判定，由调用方提供。 */
    public interface ChanceCache {
        /** @return 该规则本次是否通过概率判定 */
        boolean roll(ProjectileSoundRule rule);
    }

    // ---------------------------------------------------------------- 加载

    private static void load(Map<ResourceLocation, JsonElement> jsons) {
        ProjectileSoundJson.Warnings w = new ProjectileSoundJson.Warnings();
        List<ProjectileSoundRule> all = new ArrayList<>();
        List<String> errors = new ArrayList<>();

        // 一份坏 JSON 整份丢弃，不影响其它规则；TreeMap 让加载顺序确定
        for (Map.Entry<ResourceLocation, JsonElement> en : new TreeMap<>(jsons).entrySet()) {
            try {
                JsonObject o = ProjectileSoundJson.asObject(en.getValue());
                if (o == null) { w.add(en.getKey() + ": 顶层必须是 JSON 对象，已忽略"); continue; }
                ProjectileSoundRule r = ProjectileSoundRule.parse(en.getKey(), o, w);
                // Disabled rules are dropped here, so they are neither indexed nor counted.
                if (r.enabled) all.add(r);
            } catch (Throwable t) {
                errors.add(en.getKey() + ": " + t); // parser 自身的意外异常——兜底不让坏 JSON 炸穿 reload
            }
        }

        // 先构建新索引（局部可变集合，不碰 volatile 字段），最后一次性替换
        Map<ResourceLocation, List<ProjectileSoundRule>> byEntityNew = new HashMap<>();
        List<ProjectileSoundRule> tagNew = new ArrayList<>();
        List<ProjectileSoundRule> globalNew = new ArrayList<>();
        for (ProjectileSoundRule r : all) {
            // A rule that lists entity ids is filed only under those ids, even if it also lists
            // tags. For example, a rule with two ids lands in two per-entity lists and never in
            // tagRules.
            if (!r.target.entities.isEmpty())
                for (ResourceLocation erl : r.target.entities)
                    byEntityNew.computeIfAbsent(erl, k -> new ArrayList<>()).add(r);
            else if (!r.target.entityTags.isEmpty()) tagNew.add(r);
            else globalNew.add(r);
        }
        // Each list is sorted after grouping, so a rule filed under several ids keeps the same
        // relative rank in each of them.
        byEntityNew.values().forEach(l -> l.sort(ProjectileSoundRule.ORDER));
        tagNew.sort(ProjectileSoundRule.ORDER);
        globalNew.sort(ProjectileSoundRule.ORDER);

        // Per-entity lists are frozen with List.copyOf and the map with Map.copyOf before
        // publishing, so readers only ever get unmodifiable collections.
        Map<ResourceLocation, List<ProjectileSoundRule>> byEntityFrozen = new LinkedHashMap<>();
        byEntityNew.forEach((k, v) -> byEntityFrozen.put(k, List.copyOf(v)));
        byEntity = Map.copyOf(byEntityFrozen);
        tagRules = List.copyOf(tagNew);
        globalRules = List.copyOf(globalNew);
        count = all.size();
        // The version is bumped only after the new indexes are assigned.
        VERSION.incrementAndGet();

        // Receives the accepted rules, the collected warnings and the per-file exceptions for
        // reporting.
        ProjectileSoundDebug.onRulesLoaded(all, w, errors);
    }

    // ---------------------------------------------------------------- 匹配

    /** 按 first-match-wins 语义挑出本弹生效的规则；不中返回 null。 */
    public static ProjectileSoundRule find(ProjectileSoundTarget.Ctx ctx, ChanceCache chance) {
        // byEntity.get returns null for an entity id with no dedicated rules, and firstMatch
        // treats that as no match.
        ProjectileSoundRule r = firstMatch(byEntity.get(ctx.entityId), ctx, chance);
        if (r == null) r = firstMatch(tagRules, ctx, chance);
        if (r == null) r = firstMatch(globalRules, ctx, chance);
        return r;
    }

    private static ProjectileSoundRule firstMatch(List<ProjectileSoundRule> sorted,
                                                  ProjectileSoundTarget.Ctx ctx, ChanceCache chance) {
        if (sorted == null) return null;
        // roll is called only for rules whose target matches. A rule that fails its roll lets
        // lower-ranked rules, and then the next group, be tried.
        for (ProjectileSoundRule r : sorted) {
            // 目标匹配后才做概率判定
            if (r.target.matches(ctx, true) && chance.roll(r)) return r;
        }
        return null;
    }

}
