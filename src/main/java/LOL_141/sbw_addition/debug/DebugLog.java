/*
 * Switches the log levels of the mod's logger namespaces between a quiet mode (WARN) and a loud
 * mode (ALL), with per-category exceptions. The master switch comes from a runtime override if one
 * is set, otherwise from Config.debugLogs. apply() reads the switch and announces at INFO when it
 * differs from lastApplied. It then resets the base loggers and attaches CATEGORY_FILTER once per
 * log4j Configuration. Last, it sets each existing in-namespace logger to loud or quiet by
 * category match. setEnabled and clearOverride change the override and then call apply().
 * Categories are re-read from Config on every check, so enabledFor and the filter see config edits
 * at once, while logger levels change only inside apply().
 */
package LOL_141.sbw_addition.debug;

import LOL_141.sbw_addition.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

public final class DebugLog {

    /**
     * Roots of the namespace: a logger belongs if its name equals one of these or continues it
     * with "." or "/", so "sbw_addition.radar" belongs but "sbw_additionX" does not.
     */
    private static final String[] BASE_LOGGERS = {
        "sbw_addition",
        "vehicle-addition",
        "LOL_141.sbw_addition"
    };

    private static final Level QUIET = Level.WARN;

    private static final Level LOUD = Level.ALL;

    private static final Logger LOGGER = LogManager.getLogger("sbw_addition.DebugLog");

    /**
     * When non-null this wins over Config.debugLogs in allEnabled(); null means follow the config.
     */
    private static volatile Boolean runtimeOverride = null;

    /**
     * Master switch value from the last apply() that got through every step; it starts null, so
     * the first apply always announces the state.
     */
    private static volatile Boolean lastApplied = null;

    /**
     * A logger made after apply() inherits its base logger's level; this context-wide filter lets
     * the categories reach it as well.
     */
    private static final Filter CATEGORY_FILTER = new AbstractFilter() {
        // All three overloads ignore level and message and decide by logger name only; ACCEPT lets
        // a record pass despite the logger's level, while NEUTRAL leaves the decision to the
        // level.
        @Override
        public Result filter(org.apache.logging.log4j.core.Logger logger, Level level, Marker marker, String msg, Object... params) {
            return categoryResult(logger);
        }

        @Override
        public Result filter(org.apache.logging.log4j.core.Logger logger, Level level, Marker marker, Object msg, Throwable t) {
            return categoryResult(logger);
        }

        @Override
        public Result filter(org.apache.logging.log4j.core.Logger logger, Level level, Marker marker, Message msg, Throwable t) {
            return categoryResult(logger);
        }
    };

    /** The log4j configuration CATEGORY_FILTER was added to. */
    private static Configuration filteredConfig;

    private DebugLog() {
    }

    public static boolean allEnabled() {
        // Read the volatile once so the null check and the return use the same value.
        Boolean override = runtimeOverride;
        if (override != null) return override;
        try {
            return Config.debugLogs;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean enabledFor(String subsystemKeyword) {
        if (allEnabled()) return true;
        // Without the master switch, a null or empty keyword never matches; an empty needle would
        // otherwise be contained in every category.
        if (subsystemKeyword == null || subsystemKeyword.isEmpty()) return false;
        String needle = subsystemKeyword.toLowerCase(Locale.ROOT);
        for (String category : categories()) {
            // Matching runs both ways: keyword "ProjectileSoundPlayer" becomes
            // "projectilesoundplayer" and contains category "projectilesound", and keyword "radar"
            // is contained in category "radarlock".
            if (needle.contains(category) || category.contains(needle)) return true;
        }
        return false;
    }

    /**
     * Builds a fresh trimmed, lowercase list on every call and skips null or blank entries; a
     * failure while reading Config returns whatever was collected so far, possibly nothing.
     */
    private static List<String> categories() {
        List<String> out = new ArrayList<>();
        try {
            for (String raw : Config.debugLogCategories) {
                if (raw != null && !raw.isBlank()) out.add(raw.trim().toLowerCase(Locale.ROOT));
            }

            if (Config.projectileSoundDebug) out.add("projectilesound");
        } catch (Throwable ignored) {
        }
        return out;
    }

    public static void setEnabled(boolean value) {
        runtimeOverride = value;
        apply();
    }

    public static void clearOverride() {
        runtimeOverride = null;
        apply();
    }

    public static void apply() {
        try {
            boolean all = allEnabled();
            Level base = all ? LOUD : QUIET;

            // A null lastApplied counts as a change.
            boolean changed = (lastApplied == null) || (lastApplied != all);
            if (changed) {
                // Temporarily open to INFO so the state change message itself gets through
                for (String name : BASE_LOGGERS) Configurator.setLevel(name, Level.INFO);
                // With the switch off, the message lists the categories or says that an empty list
                // mutes everything below WARN.
                LOGGER.info("[调试日志] 状态变化：总开关={}，分类={}（默认只留 warn/error；"
                                + "改 config/sbw_addition-common.toml 或 Shift+O → 开发者 → "
                                + "「调试日志（本端）」）",
                        all ? "开（放行全部）" : "关",
                        all ? "（总开关=开，忽略分类）"
                                : (categories().isEmpty() ? "空 = 全部静音" : categories()));
            }

            // Base loggers follow only the master switch; category loggers under them are raised
            // one by one in the loop below.
            for (String name : BASE_LOGGERS) Configurator.setLevel(name, base);

            LoggerContext context = (LoggerContext) LogManager.getContext(false);
            if (filteredConfig != context.getConfiguration()) {
                filteredConfig = context.getConfiguration();
                filteredConfig.addFilter(CATEGORY_FILTER);
            }
            // Only loggers that already exist are touched; later ones inherit a base level and
            // reach output through CATEGORY_FILTER.
            for (org.apache.logging.log4j.core.Logger logger : context.getLoggers()) {
                String name = logger.getName();
                if (!inNamespace(name)) continue;

                // With the switch off and category "radar", "sbw_addition.radar" goes to ALL and
                // "sbw_addition.engine" to WARN.
                Level target = (all || matchesCategory(name)) ? LOUD : QUIET;
                if (logger.getLevel() != target) Configurator.setLevel(name, target);
            }
            // If an earlier step throws, this is skipped, so the next apply() announces again.
            lastApplied = all;
        } catch (Throwable t) {
            // Levels set before the failure stay as they were set.
            LOGGER.warn("[调试日志] 调整日志级别失败（忽略，日志维持原状）", t);
        }
    }

    private static Filter.Result categoryResult(org.apache.logging.log4j.core.Logger logger) {
        String name = logger.getName();
        // Both tests are needed: a logger outside the namespace stays NEUTRAL even if its name
        // contains a category.
        return inNamespace(name) && matchesCategory(name) ? Filter.Result.ACCEPT : Filter.Result.NEUTRAL;
    }

    /**
     * One-way substring test, unlike enabledFor: "sbw_addition.projectilesound.client" contains
     * "projectilesound", but a category longer than the logger name never matches it.
     */
    private static boolean matchesCategory(String loggerName) {
        String lower = loggerName.toLowerCase(Locale.ROOT);
        for (String category : categories()) {
            if (lower.contains(category)) return true;
        }
        return false;
    }

    private static boolean inNamespace(String loggerName) {
        for (String base : BASE_LOGGERS) {
            if (loggerName.equals(base)
                    || loggerName.startsWith(base + ".")
                    || loggerName.startsWith(base + "/")) return true;
        }
        return false;
    }
}
