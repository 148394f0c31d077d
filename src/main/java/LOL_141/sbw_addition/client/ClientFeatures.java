/*
 * Keeps client-side boolean toggles in one static Data object that is read from and written to a
 * JSON file under the config directory. load reads the file if it exists, falls back to defaults
 * on any failure, rewrites the file, and then pushes the debug-log choice to DebugLog. get, set
 * and toggle address the toggles by string key, and set saves the whole object and reapplies the
 * debug-log choice after every change.
 */
package LOL_141.sbw_addition.client;

import LOL_141.sbw_addition.debug.DebugLog;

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
 * Client-side feature toggles persisted to config/sbw_addition/client_features.json.
 */
public final class ClientFeatures {

    private static final Logger LOGGER = LogManager.getLogger("vehicle-addition.client-features");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = Paths.get("config", "sbw_addition", "client_features.json");

    /** Gson field names match the keys accepted by get/set/toggle */
    public static final class Data {
        public boolean quickDrive = false;
        public boolean disableRadio = false;
        public boolean simplifiedGunSight = false;
        /** 默认开；null 也视为开。 */
        public Boolean muteSbwVehicleHitSound = true;
        public boolean foldDevSection = false;
        public boolean foldClientSection = false;
        public boolean foldServerSection = false;
        /**
         * 详细调试日志。仅 TRUE 时强制开启；null 表示不覆盖 {@link DebugLog} 的默认行为。
         */
        public Boolean debugLogs = null;
    }

    /**
     * Shared state behind every accessor; load replaces the whole instance instead of copying
     * fields into it.
     */
    private static Data data = new Data();

    private ClientFeatures() {}

    public static void load() {
        try {
            if (Files.exists(CONFIG_PATH)) {
                try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                    Data loaded = GSON.fromJson(reader, Data.class);
                    // Gson returns null for an empty file, so the current defaults are kept in
                    // that case.
                    if (loaded != null) {
                        data = loaded;
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("[ClientFeatures] 读取配置失败，使用默认值", e);
            // Any failure, including malformed JSON, discards whatever was read and starts from a
            // fresh default object.
            data = new Data();
        }
        // The file is written even after a successful load, so keys missing from an older file are
        // written out with their defaults.
        save(); // ensure defaults are written
        LOGGER.info("[ClientFeatures] 配置就绪：quickDrive = {}", data.quickDrive);
        applyDebugLogs();
    }

    private static void applyDebugLogs() {
        // Only an explicit TRUE forces logging on; FALSE and null both clear the override, so
        // nothing here can force logging off.
        if (Boolean.TRUE.equals(data.debugLogs)) {
            DebugLog.setEnabled(true);
        } else {
            DebugLog.clearOverride();
        }
    }

    public static void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            LOGGER.error("[ClientFeatures] 写入配置失败", e);
        }
    }

    // ===== API =====

    public static boolean quickDrive() { return data.quickDrive; }
    public static boolean disableRadio() { return data.disableRadio; }
    public static boolean simplifiedGunSight() { return data.simplifiedGunSight; }
    public static boolean muteSbwVehicleHitSound() {
        // A null value, for example from a JSON null, reads as on, matching the field's default.
        return data.muteSbwVehicleHitSound == null || data.muteSbwVehicleHitSound;
    }

    public static boolean get(String key) {
        return switch (key) {
            case "quickDrive" -> data.quickDrive;
            case "disableRadio" -> data.disableRadio;
            case "simplifiedGunSight" -> data.simplifiedGunSight;
            case "muteSbwVehicleHitSound" -> muteSbwVehicleHitSound();
            case "debugLogs" -> Boolean.TRUE.equals(data.debugLogs);
            case "foldDevSection" -> data.foldDevSection;
            case "foldClientSection" -> data.foldClientSection;
            case "foldServerSection" -> data.foldServerSection;
            default -> false;
        };
    }

    public static void set(String key, boolean value) {
        switch (key) {
            case "quickDrive" -> data.quickDrive = value;
            case "disableRadio" -> data.disableRadio = value;
            case "simplifiedGunSight" -> data.simplifiedGunSight = value;
            case "muteSbwVehicleHitSound" -> data.muteSbwVehicleHitSound = value;
            // Off is stored as null rather than FALSE, so DebugLog falls back to its own default
            // behaviour.
            case "debugLogs" -> data.debugLogs = value ? Boolean.TRUE : null;
            case "foldDevSection" -> data.foldDevSection = value;
            case "foldClientSection" -> data.foldClientSection = value;
            case "foldServerSection" -> data.foldServerSection = value;
            // An unknown key returns before saving, so nothing is written or reapplied.
            default -> { return; }
        }
        save();
        applyDebugLogs();
    }

    /**
     * For debugLogs, a null value reads as false, so toggling stores TRUE and toggling again
     * stores null.
     */
    public static void toggle(String key) {
        set(key, !get(key));
    }
}
