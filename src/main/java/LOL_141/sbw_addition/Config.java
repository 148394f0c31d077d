/*
 * Builds the common config spec and, on each load or reload event for that spec, copies its four
 * values into public static fields. Other code reads those fields instead of the spec, and
 * DebugLog.apply() is called once all four are in place.
 */
package LOL_141.sbw_addition;

import LOL_141.sbw_addition.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * 通用配置（config/sbw_addition-common.toml）。
 * <p>
 * 加载 / 重载后把值烘焙进静态字段，供 {@link DebugLog} 与投射物音效读取，然后调用 {@link DebugLog#apply()}。
 */
public final class Config {

    /**
     * Static fields initialise in source order, so every define below runs on this builder before
     * SPEC is built from it.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    private static final ForgeConfigSpec.BooleanValue ENABLE_PROJECTILE_SOUNDS = BUILDER
            .comment("投射物飞行 / 命中音效总开关")
            .define("enableProjectileSounds", true);

    private static final ForgeConfigSpec.BooleanValue DEBUG_LOGS = BUILDER
            .comment("调试日志总开关：开 = 放行本 Mod 全部日志；关 = 只留 warn/error（分类除外）")
            .define("debugLogs", false);

    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> DEBUG_LOG_CATEGORIES = BUILDER
            .comment("总开关关闭时仍放行的日志分类（按关键字匹配 logger 名），例如 [\"projectilesound\"]")
            .defineList("debugLogCategories", new ArrayList<>(), o -> o instanceof String);

    private static final ForgeConfigSpec.BooleanValue PROJECTILE_SOUND_DEBUG = BUILDER
            .comment("放行投射物音效的调试日志（等同于分类 projectilesound）")
            .define("projectileSoundDebug", false);

    public static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * These defaults are what readers see until the first load event arrives.
     */
    public static boolean enableProjectileSounds = true;
    public static boolean debugLogs = false;
    public static List<String> debugLogCategories = new ArrayList<>();
    public static boolean projectileSoundDebug = false;

    private Config() {
    }

    @SubscribeEvent
    public static void onLoad(ModConfigEvent event) {
        // Config is registered on the mod bus, which also delivers events for the server spec, so
        // only events for this spec are handled.
        if (event.getConfig().getSpec() != SPEC) return;
        enableProjectileSounds = ENABLE_PROJECTILE_SOUNDS.get();
        debugLogs = DEBUG_LOGS.get();
        // The value is copied into a fresh ArrayList, so the public field is a separate list from
        // the config's own.
        debugLogCategories = new ArrayList<>(DEBUG_LOG_CATEGORIES.get());
        projectileSoundDebug = PROJECTILE_SOUND_DEBUG.get();
        // Runs last, so DebugLog sees all four new values together.
        DebugLog.apply();
    }
}
