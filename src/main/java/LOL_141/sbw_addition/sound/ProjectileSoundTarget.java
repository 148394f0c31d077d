/*
 * Holds one filter rule for projectile flight sounds, built from a JSON object by parse or left
 * unconditional by any, then tested against one event at a time. The event is a Ctx built from an
 * entity type, gun id, speed and damage, and Ctx derives the entity id and a Source from the gun
 * id. A caller rolls chance with rollChance first and passes the outcome to matches, which checks
 * each configured condition and returns the roll only if all of them pass. specificity scores how
 * narrow a rule is, and describe renders the rule as text.
 */
package LOL_141.sbw_addition.sound;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

/**
 * 一条"飞行音过滤规则"，语义为 AND：
 * <ul>
 *   <li><b>entities</b>：实体 ID 白名单，留空表示不限；</li>
 *   <li><b>entity_tags</b>：实体标签列表，命中<i>任意一个</i>标签即通过；</li>
 *   <li><b>guns</b>：枪 ID 列表，留空表示不限；</li>
 *   <li><b>sources</b>：飞行体来源过滤（{@link Source}），留空 = any；</li>
 *   <li><b>speed</b> / <b>damage</b>：数值区间，无界 = 不限；</li>
 *   <li><b>chance</b>：播放概率 0~1，由 {@link #rollChance} 掷骰。</li>
 * </ul>
 */
public final class ProjectileSoundTarget {

	/** 飞行体来源：判定规则 {@code sources} 基于此。 */
	public enum Source { VEHICLE, GUN, OTHER, ANY }

	/**
	 * An empty set means any entity; otherwise Ctx.entityId must be one of these exact ids.
	 */
	public final Set<ResourceLocation> entities = new HashSet<>();
	public final List<TagKey<EntityType<?>>> entityTags = new ArrayList<>();
	public final Set<String> guns = new HashSet<>();
	/**
	 * Starts empty; an empty set, or one that contains ANY, places no limit on the source.
	 */
	public final Set<Source> sources = EnumSet.noneOf(Source.class);
	public final Range speed;
	public final Range damage;
	/**
	 * Stored as parsed, with no clamping; any value of 1 or more always passes rollChance.
	 */
	public final float chance;

	private ProjectileSoundTarget(Range speed, Range damage, float chance) {
		this.speed = speed;
		this.damage = damage;
		this.chance = chance;
	}

	/**
	 * Has no conditions and a chance of 1, so matches returns whatever chancePassed it is given.
	 */
	public static ProjectileSoundTarget any() {
		return new ProjectileSoundTarget(Range.unbounded(), Range.unbounded(), 1f);
	}

	public static ProjectileSoundTarget parse(JsonObject obj,
									   ProjectileSoundJson.Warnings warns,
									   String where) {
		// Range.parse returns an unbounded range when it receives null.
		Range speed = Range.parse(ProjectileSoundJson.asObject(obj.get("speed")), warns, where + ".speed");
		Range damage = Range.parse(ProjectileSoundJson.asObject(obj.get("damage")), warns, where + ".damage");
		// Defaults to 1 when the key is absent.
		float chance = ProjectileSoundJson.optFloat(obj, "chance", 1f, warns, where);
		ProjectileSoundTarget t = new ProjectileSoundTarget(speed, damage, chance);

		for (String e : ProjectileSoundJson.optStringList(obj, "entities", warns, where)) {
			ResourceLocation id = ProjectileSoundJson.parseId(e, warns, where + ".entities");
			// Entries for which parseId returns null are dropped, and the rule keeps the rest.
			if (id != null) t.entities.add(id);
		}
		// entity_tags 支持 "#" 前缀（静态 datapack 标签惯例）
		for (String tag : ProjectileSoundJson.optStringList(obj, "entity_tags", warns, where)) {
			// Only one leading "#" is removed, so "#mod:arrows" becomes "mod:arrows".
			String raw = tag.startsWith("#") ? tag.substring(1) : tag;
			ResourceLocation id = ProjectileSoundJson.parseId(raw, warns, where + ".entity_tags");
			if (id != null) t.entityTags.add(TagKey.m_203882_(Registries.f_256939_, id));
		}
		for (String g : ProjectileSoundJson.optStringList(obj, "guns", warns, where)) {
			// Only the configured ids are normalized; matches compares ctx.gunId to them exactly
			// as it arrives.
			t.guns.add(normalizeGunId(g));
		}
		for (String s : ProjectileSoundJson.optStringList(obj, "sources", warns, where)) {
			try {
				// Trimmed and upper-cased, so " Vehicle " becomes VEHICLE; an unknown name adds a
				// warning and is skipped.
				t.sources.add(Source.valueOf(s.trim().toUpperCase(Locale.ROOT)));
			} catch (IllegalArgumentException e) {
				warns.add(where + ".sources: 未知来源 \"" + s + "\"（可选 any / vehicle / gun / other）");
			}
		}
		return t;
	}

	/**
	 * 把 "raw.vs-addition.hellfire" 归一成 "vs-addition:hellfire"：
	 * 已含 ":" 的按原样返回；否则去掉首个 "." 及其之前的前缀，其余 "." 转为 ":"。
	 */
	public static String normalizeGunId(String raw) {
		// Null or blank input gives null.
		if (raw == null || raw.isBlank()) return null;
		String s = raw.trim();
		if (s.indexOf(':') >= 0) return s;
		int dot = s.indexOf('.');
		// Example: "gun.a.b.c" has its first dot at 3, leaving "a.b.c", which becomes "a:b:c";
		// "plain" has no dot and is returned unchanged.
		return dot < 0 ? s : s.substring(dot + 1).replace('.', ':');
	}

	public static Source classify(String gunId) {
		// Null or blank gives OTHER, a string equal to VEHICLE_GUN_ID's toString gives VEHICLE,
		// and anything else gives GUN.
		return gunId == null || gunId.isBlank()
				? Source.OTHER
				: gunId.equals(ProjectileSoundManager.VEHICLE_GUN_ID.toString()) ? Source.VEHICLE : Source.GUN;
	}

	/**
	 * 条件部分匹配（chance 由调用方掷骰后以 {@code chancePassed} 传入）。
	 * 所有设定的维度 AND 起来，空字段 = 不限。
	 */
	public boolean matches(Ctx ctx, boolean chancePassed) {
		// Each check returns false at once; all conditions are ANDed, so their order does not
		// change the result.
		if (!entities.isEmpty() && !entities.contains(ctx.entityId)) return false;
		if (!entityTags.isEmpty()) {
			boolean hit = false;
			for (TagKey<EntityType<?>> tag : entityTags) {
				// One matching tag is enough: tags are ORed among themselves and ANDed with the
				// other conditions.
				if (ctx.type.m_204039_(tag)) { hit = true; break; }
			}
			if (!hit) return false;
		}
		// ANY in the set turns this check off even when other sources are listed beside it.
		if (!sources.isEmpty() && !sources.contains(Source.ANY) && !sources.contains(ctx.source)) return false;
		// A rule that lists guns never matches an event with a null gun id.
		if (!guns.isEmpty() && (ctx.gunId == null || !guns.contains(ctx.gunId))) return false;
		if (!speed.isUnbounded() && !speed.test(ctx.speed)) return false;
		// The isUnbounded guard is needed: test(NaN) is false even for the infinite range, so
		// without it a NaN damage would fail every rule.
		if (!damage.isUnbounded() && !damage.test(ctx.damage)) return false;
		// Every configured condition has passed, so the result now rests on the caller's roll.
		return chancePassed;
	}

	public boolean rollChance(RandomSource random) {
		// When chance is 1 or more, the short circuit returns true without drawing a random value.
		return chance >= 1f || random.m_188501_() < chance;
	}

	/** 特异度评分：实体精确 4 分，实体标签 / 枪 / 飞行体来源各 2 分，速度范围 / 伤害范围各 1 分。 */
	public int specificity() {
		// Example: a rule with entities and a speed bound scores 4 + 1 = 5, and a rule whose
		// sources are only [ANY] scores 0.
		int s = 0;
		if (!entities.isEmpty()) s += 4;
		if (!entityTags.isEmpty()) s += 2;
		if (!guns.isEmpty()) s += 2;
		if (!sources.isEmpty() && !sources.contains(Source.ANY)) s += 2;
		if (!speed.isUnbounded()) s += 1;
		if (!damage.isUnbounded()) s += 1;
		return s;
	}

	public String describe() {
		List<String> parts = new ArrayList<>();
		if (!entities.isEmpty()) parts.add("entities=" + entities);
		// Tags are shown only as a count.
		if (!entityTags.isEmpty()) parts.add("tags=" + entityTags.size());
		if (!guns.isEmpty()) parts.add("guns=" + guns);
		// Unlike specificity, a sources set that contains ANY is still printed.
		if (!sources.isEmpty()) parts.add("sources=" + sources);
		if (!speed.isUnbounded()) parts.add("speed=" + speed);
		if (!damage.isUnbounded()) parts.add("damage=" + damage);
		if (chance < 1f) parts.add("chance=" + chance);
		// A rule with no conditions and a chance of 1 prints a fixed placeholder.
		return parts.isEmpty() ? "(无条件)" : String.join(" ", parts);
	}

	/** 提供给 {@link #matches} 的事件上下文。 */
	public static final class Ctx {
		public final EntityType<?> type;
		public final ResourceLocation entityId;
		public final String gunId;
		public final Source source;
		public final double speed;
		public final float damage;

		/**
		 * entityId and source are worked out once here, from type and gunId.
		 */
		public Ctx(EntityType<?> type, String gunId, double speed, float damage) {
			this.type = type;
			this.entityId = EntityType.m_20613_(type);
			this.gunId = gunId;
			this.source = classify(gunId);
			this.speed = speed;
			this.damage = damage;
		}

		/**
		 * Locale.ROOT keeps "." as the decimal mark; speed gets 2 decimals, damage 1, and NaN
		 * damage is left out.
		 */
		public String describe() {
			return "entity=" + entityId + " source=" + source
					+ (gunId != null ? " gun=" + gunId : "")
					+ " speed=" + String.format(Locale.ROOT, "%.2f", speed)
					+ (Float.isNaN(damage) ? "" : " damage=" + String.format(Locale.ROOT, "%.1f", damage));
		}
	}

	/** 数值区间；NaN 参数不满足任何区间。 */
	public static final class Range {
		public final double min;
		public final double max;

		private Range(double min, double max) {
			this.min = min;
			this.max = max;
		}

		public static Range unbounded() {
			return new Range(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		}

		public static Range parse(JsonObject json, ProjectileSoundJson.Warnings warns, String where) {
			// A bound missing from the JSON falls back to the matching infinity, so {"min":2}
			// gives [2, Infinity].
			if (json == null) return unbounded();
			double min = ProjectileSoundJson.optDouble(json, "min", Double.NEGATIVE_INFINITY, warns, where);
			double max = ProjectileSoundJson.optDouble(json, "max", Double.POSITIVE_INFINITY, warns, where);
			return new Range(min, max);
		}

		public boolean isUnbounded() {
			// True only when both ends still hold their infinite defaults.
			return min == Double.NEGATIVE_INFINITY && max == Double.POSITIVE_INFINITY;
		}

		public boolean test(double v) {
			// Both ends are inclusive; when min > max nothing matches, and NaN fails both
			// comparisons.
			return v >= min && v <= max;
		}

		@Override
		public String toString() {
			// Example: a lower bound of 2 alone prints "[2.0,Infinity]".
			return "[" + min + "," + max + "]";
		}
	}
}
