/*
 * Holds the client's developer-debug switches in a single Gson-mapped `Data` object, stored as
 * JSON under the working directory. It also keeps a snapshot of three gamerule values sent by a
 * server. `load` reads the file, falling back to defaults, and writes it back. `applyServerState`
 * swaps in the server's `Data` and marks the state as server-controlled until `resetServerState`
 * is called. The query methods hide most flags unless `developerDebug` is on. `set`, `setString`
 * and `toggle` either change the local data and save it, or, when server-controlled, send a change
 * request over `NetworkHandler` that only goes out if editing is allowed.
 */
package LOL_141.sbw_addition.compat;

import LOL_141.sbw_addition.network.NetworkHandler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 开发者调试配置总开关。
 *
 * 数据持久化到 config/sbw_addition/dev_debug.json。
 * 运行时只读此处；GUI 改值后 set() 写回本地文件。
 */
public final class DevDebugConfig {

    public static final Logger LOGGER = LogManager.getLogger("vehicle-addition.dev-debug");

    /**
     * Pretty printing keeps the saved file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final Path CONFIG_PATH = Paths.get("config", "sbw_addition", "dev_debug.json");

    /**
     * Because `Data` has a no-argument constructor, Gson builds it through that, so keys missing
     * from a JSON file keep these initial values.
     */
    public static final class Data {
        /** 调试模式总开关（分类A）。关闭后本开关控制的调试图钉与导出行为统一休眠。 */
        public boolean developerDebug = false;
        /**
         * These marker and edit flags only take effect through the query methods, which also
         * require `developerDebug`.
         */
        public boolean allowDragEdit  = true;
        public boolean showWeaponMarkers  = true;
        public boolean showSeatMarkers    = true;
        public boolean showCameraMarkers  = true;
        public boolean showPivotMarkers   = true;
        public boolean showObbDamageRate  = false;

        /** 落盘总开关。开启后，下列导出相关选项才生效。 */
        public boolean writeFiles = true;
        /** JSON 导出（前提：writeFiles）。 */
        public boolean exportJson = false;
        /** 导出时备份。 */
        public boolean exportBackup = true;
        /**
         * Unlike the other export options, these two are returned without any `developerDebug` or
         * `writeFiles` check.
         */
        public boolean exportAbsolute = false;
        public boolean exportFlat = false;

        /** 落盘目标根目录，相对运行目录。 */
        public String exportPath = "../src/main/resources/data";
    }

    /**
     * Replaced whole by `load` and `applyServerState`; changed one field at a time by `set` and
     * `setString`.
     */
    private static Data data = new Data();

    // ═══════════════════ 服务端权威状态（连上服务器后置位；单机/未连服为 false）═══════════════════
    // 连上服后，选项=服务端权威值；分类C 由服务器 gamerule 决定且只读；分类A 仅在服务端判定可改时才可改。
    private static boolean serverAuthoritative = false;
    /** 服务端判定本端是否可改动调试配置。 */
    private static boolean canEdit = false;
    /**
     * Snapshot of the three gamerule-backed keys. These starting values match the ones
     * `resetServerState` restores.
     */
    private static boolean radioEnabled = true, sightAllowed = true, vehicleCombatEnabled = false;

    private DevDebugConfig() {}

    /**
     * 收到服务端权威状态后调用：
     * 分类A 吞服务端权威配置（覆盖本地 data，并落盘）；
     * 分类C 覆盖只读快照。解析异常吞掉只记日志。
     */
    public static void applyServerState(String devDebugJson, boolean authCanEdit, boolean authRadio,
                                        boolean authSight, boolean authVehicleCombat) {
        try {
            // When Gson returns null, the local data is kept and nothing is saved. A parse error
            // is only logged. In either case the server flags below are still applied.
            Data parsed = GSON.fromJson(devDebugJson, Data.class);
            if (parsed != null) {
                data = parsed;
                // The server's values are also written to the local file, so they remain after
                // disconnecting.
                save();
            }
        } catch (Throwable t) {
            LOGGER.warn("[DevDebug] 解析服务器权威配置失败", t);
        }
        serverAuthoritative = true;
        canEdit = authCanEdit;
        radioEnabled = authRadio;
        sightAllowed = authSight;
        vehicleCombatEnabled = authVehicleCombat;
    }

    /** 是否已从服务端拿到权威状态。 */
    public static boolean isServerAuthoritative() { return serverAuthoritative; }

    /**
     * 本端是否可改调试配置。
     * 未收到服务端状态 = true；收到后 = 服务端判定的 canEdit。
     */
    public static boolean canEdit() { return !serverAuthoritative || canEdit; }

    /** 键是否为分类C（由 gamerule 决定：radioEnabled / allowSimplifiedGunSight / vehicleCombatRules）。 */
    public static boolean isGameruleBacked(String key) {
        // The same three keys that `get` answers from the snapshot and that `set` refuses to write
        // while no server state has arrived.
        return "radioEnabled".equals(key) || "allowSimplifiedGunSight".equals(key) || "vehicleCombatRules".equals(key);
    }

    /** 脱离服务器（断连）时调用：恢复单机语义。 */
    public static void resetServerState() {
        serverAuthoritative = false;
        // `canEdit()` still reports true after this, because it checks `serverAuthoritative`
        // first.
        canEdit = false;
        radioEnabled = true;
        sightAllowed = true;
        vehicleCombatEnabled = false;
    }

    /** 调试编辑器门控：已收到服务端权威状态 且 本端有权改。 */
    public static boolean canUseEditor() { return serverAuthoritative && canEdit; }

    /** 服务端权威「半径电台是否启用」。未收到服务端状态前返回 true。 */
    public static boolean isRadioEnabled() { return radioEnabled; }

    /** 服务端权威「简化瞄准镜是否允许」。未收到服务端状态前返回 true。 */
    public static boolean isSightAllowed() { return sightAllowed; }

    /** 服务端权威「载具战斗规则是否启用」。未收到服务端状态前返回 false。 */
    public static boolean isVehicleCombatEnabled() { return vehicleCombatEnabled; }

    // ═══════════════════ 持久化 ═══════════════════

    public static void load() {
        try {
            // A missing file leaves the current data, normally the defaults, in place.
            if (Files.exists(CONFIG_PATH)) {
                try (Reader r = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                    Data loaded = GSON.fromJson(r, Data.class);
                    if (loaded != null) data = loaded;
                }
            }
        } catch (Exception e) {
            LOGGER.error("[DevDebug] 读取配置失败，使用默认值", e);
            // A read or parse failure discards any partly loaded state and falls back to defaults.
            data = new Data();
        }
        // Saving unconditionally creates the file on first run and writes back any keys that were
        // missing from an older file.
        save();
        LOGGER.info("[DevDebug] 配置就绪：developerDebug = {}", data.developerDebug);
    }

    public static void save() {
        try {
            // Creates the parent directories if needed, so the first save succeeds on a fresh
            // install; write failures are only logged.
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer w = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(data, w);
            }
        } catch (Exception e) {
            LOGGER.error("[DevDebug] 写入配置失败", e);
        }
    }

    // ═══════════════════ 查询 ═══════════════════

    public static boolean isEnabled() { return data.developerDebug; }
    /**
     * Every flag below is false while `developerDebug` is off, whatever value is stored.
     */
    public static boolean isDragEditAllowed()   { return data.developerDebug && data.allowDragEdit; }
    public static boolean showWeaponMarkers()   { return data.developerDebug && data.showWeaponMarkers; }
    public static boolean showSeatMarkers()     { return data.developerDebug && data.showSeatMarkers; }
    public static boolean showCameraMarkers()   { return data.developerDebug && data.showCameraMarkers; }
    public static boolean showObbDamageRate()   { return data.developerDebug && data.showObbDamageRate; }
    public static boolean showPivotMarkers()    { return data.developerDebug && data.showPivotMarkers; }

    // ── 落盘总门 / 子项读取 ──
    /** 落盘总开关。 */
    public static boolean isWriteFiles()        { return data.developerDebug && data.writeFiles; }
    /** JSON 导出：须 developerDebug 与 writeFiles 皆开。 */
    public static boolean isExportJson()        { return data.developerDebug && data.writeFiles && data.exportJson; }
    /** 备份仅在导出开启时生效。 */
    public static boolean isExportBackup()      { return isExportJson() && data.exportBackup; }
    public static boolean isExportFlat()        { return data.exportFlat; }
    public static boolean isExportAbsolute()    { return data.exportAbsolute; }
    /** 落盘根目录（相对运行目录；未设时为空串）。 */
    public static String exportPath()           { return data.exportPath == null ? "" : data.exportPath.trim(); }

    public static boolean get(String key) {
        // 分类C：返回服务端权威快照（未连服时为默认值）
        if ("radioEnabled".equals(key)) return radioEnabled;
        if ("allowSimplifiedGunSight".equals(key)) return sightAllowed;
        if ("vehicleCombatRules".equals(key)) return vehicleCombatEnabled;
        return switch (key) {
            case "developerDebug"      -> data.developerDebug;
            case "allowDragEdit"       -> data.allowDragEdit;
            case "showWeaponMarkers"   -> data.showWeaponMarkers;
            case "showSeatMarkers"     -> data.showSeatMarkers;
            case "showCameraMarkers"   -> data.showCameraMarkers;
            case "showPivotMarkers"    -> data.showPivotMarkers;
            case "showObbDamageRate"   -> data.showObbDamageRate;
            case "writeFiles"          -> data.writeFiles;
            case "exportJson"          -> data.exportJson;
            case "exportBackup"        -> data.exportBackup;
            case "exportAbsolute"      -> data.exportAbsolute;
            case "exportFlat"          -> data.exportFlat;
            // An unknown key reads as false.
            default -> false;
        };
    }

    // ═══════════════════ 修改 ═══════════════════

    public static void set(String key, boolean value) {
        // While server-controlled, nothing changes locally; the new value only arrives later
        // through `applyServerState`.
        if (serverAuthoritative) {
            // 连服：有权则经网络 C→S 发出改动请求，等服务端权威值回来；无权则不发。
            if (canEdit) {
                try {
                    NetworkHandler.sendToServer(DevDebugSync.Set.ofBool(key, value));
                    LOGGER.info("[DevDebug] 已发出改动请求：{} = {}（等服务器权威值回来）", key, value);
                } catch (Throwable t) {
                    // A failed send is caught and logged, so the toggle simply has no effect.
                    LOGGER.warn("[DevDebug] 发送改动请求失败：{} = {}（服务器没装本模组，或两端模组版本不同）", key, value, t);
                }
            } else {
                LOGGER.warn("[DevDebug] 本端不被允许修改 {}（服务端判定非管理员），改动请求未发出", key);
            }
            return;
        }
        // 未连服：分类C 由 gamerule 决定，本地不可写；其余键正常可写
        if ("radioEnabled".equals(key) || "allowSimplifiedGunSight".equals(key) || "vehicleCombatRules".equals(key)) {
            LOGGER.warn("[DevDebug] {} 由服务器 gamerule 决定，当前未收到服务器权威状态，忽略本次改动", key);
            return;
        }
        switch (key) {
            case "developerDebug"      -> data.developerDebug = value;
            case "allowDragEdit"       -> data.allowDragEdit = value;
            case "showWeaponMarkers"   -> data.showWeaponMarkers = value;
            case "showSeatMarkers"     -> data.showSeatMarkers = value;
            case "showCameraMarkers"   -> data.showCameraMarkers = value;
            case "showPivotMarkers"    -> data.showPivotMarkers = value;
            case "showObbDamageRate"   -> data.showObbDamageRate = value;
            case "writeFiles"          -> data.writeFiles = value;
            case "exportJson"          -> data.exportJson = value;
            case "exportBackup"        -> data.exportBackup = value;
            case "exportAbsolute"      -> data.exportAbsolute = value;
            case "exportFlat"          -> data.exportFlat = value;
            // An unknown key returns early, so the file is not rewritten.
            default  -> { return; }
        }
        // Each accepted change is saved right away.
        save();
    }

    /** 字符串类调试配置（落盘路径等）。连服时写入经网络门控；未连服读写本地并落配置文件。 */
    public static String getString(String key) {
        return "exportPath".equals(key) ? data.exportPath : "";
    }
    public static void setString(String key, String value) {
        // While server-controlled, a request is sent only if editing is allowed; otherwise the
        // call is silently ignored.
        if (serverAuthoritative) {
            if (!canEdit) return;
            NetworkHandler.sendToServer(DevDebugSync.Set.ofString(key, value));
            return;
        }
        // Only `exportPath` is stored; null is saved as an empty string, and other keys are
        // ignored.
        if ("exportPath".equals(key)) { data.exportPath = value == null ? "" : value; save(); }
    }

    /**
     * Reads through `get`, so gamerule keys flip their snapshot value. The result then follows
     * `set`'s rules: refused locally, or sent as a request that takes effect only when the server
     * replies.
     */
    public static void toggle(String key) {
        set(key, !get(key));
    }
}
