/*
 * Keeps the server's debug settings in one static Data object, stores it as pretty-printed JSON
 * under the world's serverconfig folder, and pushes it to clients. On server start the file is
 * loaded, or created from defaults, and then broadcast; each player who logs in gets their own
 * copy. Clients send Set packets. The handler checks canEdit, sends the three gamerule keys to
 * game rules and every other key into serverData followed by a save, then broadcasts to everyone.
 * State packets carry the JSON, the receiver's own edit permission and the three rule values,
 * which DevDebugConfig.applyServerState applies on the client.
 */
package LOL_141.sbw_addition.compat;

import LOL_141.sbw_addition.init.ModGameRules;
import LOL_141.sbw_addition.network.NetworkHandler;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.NetworkEvent;

/**
 * 开发者调试配置的「服务器端存储 + 同步 + 管理员编辑」。
 *
 * <ul>
 *   <li><b>存储</b>：世界目录下的 {@code serverconfig/sbw_addition_debug.json}；服务器启动时读取并广播，
 *       不存在则写入默认值。</li>
 *   <li><b>权限</b>：仅原版 OP（权限等级 2+）或单人世界房主能改；游戏内的修改请求逐条校验。</li>
 *   <li><b>gamerule</b> 这三条（{@link ModGameRules}）走原版游戏规则机制，不写入本配置文件；
 *       当前值随状态包一起下发给玩家。</li>
 * </ul>
 */
public final class DevDebugSync {
    private DevDebugSync() {
    }

    /** 三个走 gamerule 的开关的 key。 */
    public static final String RADIO_KEY = "radioEnabled";
    public static final String SIGHT_KEY = "allowSimplifiedGunSight";
    public static final String VEHICLE_COMBAT_KEY = "vehicleCombatRules";

    /**
     * Pretty printing keeps the saved file readable by hand. The same instance also serializes the
     * JSON payload of every State packet.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** 服务器侧的权威数据，与服务器配置文件同一份。 */
    private static DevDebugConfig.Data serverData = new DevDebugConfig.Data();

    /**
     * The path is rebuilt on every call from the given server, so load and save always target the
     * file of the server passed in.
     */
    private static Path path(MinecraftServer server) {
        return server.m_129843_(LevelResource.f_78182_).resolve("serverconfig").resolve("sbw_addition_debug.json");
    }

    /** 从服务器配置文件读取（无则写入默认）。 */
    public static void load(MinecraftServer server) {
        try {
            Path file = path(server);
            if (Files.exists(file)) {
                DevDebugConfig.Data loaded = GSON.fromJson(
                        Files.readString(file, StandardCharsets.UTF_8), DevDebugConfig.Data.class);
                // Gson returns null for an empty file. In that case the previous serverData is
                // kept instead of being replaced by null.
                if (loaded != null) serverData = loaded;
            } else {
                // A missing file is created from the defaults, so a new world never takes over the
                // last world's settings and later edits have a file to overwrite.
                serverData = new DevDebugConfig.Data();
                save(server);
            }
        } catch (Throwable t) {
            DevDebugConfig.LOGGER.warn("[DevDebug] 读取服务器侧配置失败，用默认值", t);
        }
    }

    /** 把服务器侧当前权威数据写入配置文件。 */
    public static void save(MinecraftServer server) {
        try {
            Path file = path(server);
            // The serverconfig folder may not exist yet, and writeString fails without its parent
            // directory.
            Files.createDirectories(file.getParent());
            // The file is overwritten with the whole current object each time. No partial update
            // is possible.
            Files.writeString(file, GSON.toJson(serverData), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            DevDebugConfig.LOGGER.warn("[DevDebug] 写入服务器侧配置失败", t);
        }
    }

    // ======== 权限 ========

    /**
     * 是否允许改动调试配置：原版 OP（权限等级 2+）或单人世界房主。
     */
    public static boolean canEdit(ServerPlayer player) {
        if (player == null) return false;
        // This check is tried first with level 2. The fallback below only runs when it fails.
        if (player.m_20310_(2)) return true;
        // The fallback checks the player's profile against the server. Any exception there counts
        // as "not allowed", so a failed check never grants editing.
        try {
            MinecraftServer server = player.f_8924_;
            return server != null && server.m_7779_(player.m_36316_());
        } catch (Throwable t) {
            return false;
        }
    }

    // ======== 生命周期 / 同步 ========

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Loading must come before the broadcast, so the state sent reflects the file rather than
        // the in-memory defaults.
        load(event.getServer());
        broadcast(event.getServer());
    }

    /**
     * Maps exactly twelve boolean key names onto Data fields. An unknown or misspelled key,
     * including the three gamerule keys, reads as false.
     */
    public static boolean get(String key) {
        return switch (key) {
            case "developerDebug" -> serverData.developerDebug;
            case "allowDragEdit" -> serverData.allowDragEdit;
            case "showWeaponMarkers" -> serverData.showWeaponMarkers;
            case "showSeatMarkers" -> serverData.showSeatMarkers;
            case "showCameraMarkers" -> serverData.showCameraMarkers;
            case "showPivotMarkers" -> serverData.showPivotMarkers;
            case "showObbDamageRate" -> serverData.showObbDamageRate;
            case "writeFiles" -> serverData.writeFiles;
            case "exportJson" -> serverData.exportJson;
            case "exportBackup" -> serverData.exportBackup;
            case "exportAbsolute" -> serverData.exportAbsolute;
            case "exportFlat" -> serverData.exportFlat;
            default -> false;
        };
    }

    public static String getString(String key) {
        // exportPath is the only string key. Any other key yields an empty string, never null.
        return "exportPath".equals(key) ? serverData.exportPath : "";
    }

    /**
     * Accepts the same twelve keys as get. Unknown keys are ignored silently, so a Set packet with
     * such a key still leads to a save and broadcast with nothing changed.
     */
    public static void set(String key, boolean value) {
        switch (key) {
            case "developerDebug" -> serverData.developerDebug = value;
            case "allowDragEdit" -> serverData.allowDragEdit = value;
            case "showWeaponMarkers" -> serverData.showWeaponMarkers = value;
            case "showSeatMarkers" -> serverData.showSeatMarkers = value;
            case "showCameraMarkers" -> serverData.showCameraMarkers = value;
            case "showPivotMarkers" -> serverData.showPivotMarkers = value;
            case "showObbDamageRate" -> serverData.showObbDamageRate = value;
            case "writeFiles" -> serverData.writeFiles = value;
            case "exportJson" -> serverData.exportJson = value;
            case "exportBackup" -> serverData.exportBackup = value;
            case "exportAbsolute" -> serverData.exportAbsolute = value;
            case "exportFlat" -> serverData.exportFlat = value;
            default -> {
            }
        }
    }

    public static void setString(String key, String value) {
        // A null path is stored as "", so later reads and serialization never see null.
        if ("exportPath".equals(key)) serverData.exportPath = value == null ? "" : value;
    }

    public static boolean radioEnabled(MinecraftServer server) {
        // Falls back to true when there is no server or the rule is unregistered. It also returns
        // true if the lookup throws, so a broken rule leaves radio on.
        if (server == null || ModGameRules.RULE_RADIO_ENABLED == null) return true;
        try {
            return server.m_129900_().m_46207_(ModGameRules.RULE_RADIO_ENABLED);
        } catch (Throwable t) {
            return true;
        }
    }

    public static boolean sightAllowed(MinecraftServer server) {
        // Unlike radioEnabled, this and vehicleCombatEnabled leave their fallback behaviour to
        // ModGameRules.
        return ModGameRules.isSightAllowed(server);
    }

    public static boolean vehicleCombatEnabled(MinecraftServer server) {
        return ModGameRules.isVehicleCombatEnabled(server);
    }

    /** 把当前状态同步给指定玩家。 */
    public static void sendState(ServerPlayer player) {
        if (player == null) return;
        // The JSON is identical for all players, while canEdit is computed for this recipient. An
        // OP and a normal player therefore get different packets from one broadcast.
        NetworkHandler.sendToPlayer(new State(GSON.toJson(serverData), canEdit(player),
                radioEnabled(player.f_8924_),
                sightAllowed(player.f_8924_),
                vehicleCombatEnabled(player.f_8924_)), player);
    }

    /** 广播给所有在线玩家（权限按各自计算）。 */
    public static void broadcast(MinecraftServer server) {
        if (server == null) return;
        // Each online player gets a separate sendState call so that canEdit is evaluated per
        // player.
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            sendState(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer instances are sent state. Other entity types in the event are ignored.
        if (event.getEntity() instanceof ServerPlayer sp) sendState(sp);
    }

    // ======== 网络包：C→S 修改请求 ========

    public static class Set {
        /**
         * stringType decides which of boolValue and stringValue the server applies. Both are
         * always sent.
         */
        public String key;
        public boolean boolValue;
        public String stringValue;
        public boolean stringType;

        public Set() {
        }

        public static Set ofBool(String key, boolean value) {
            Set p = new Set();
            p.key = key;
            // stringValue stays null here. encode writes it as "", so the field is still present
            // on the wire.
            p.boolValue = value;
            return p;
        }

        public static Set ofString(String key, String value) {
            Set p = new Set();
            p.key = key;
            p.stringValue = value == null ? "" : value;
            p.stringType = true;
            return p;
        }

        public void encode(FriendlyByteBuf buf) {
            // All four fields are written in a fixed order that decode must read back in the same
            // order. Adding a field means changing both methods.
            buf.m_130070_(key == null ? "" : key);
            buf.writeBoolean(stringType);
            buf.writeBoolean(boolValue);
            buf.m_130070_(stringValue == null ? "" : stringValue);
        }

        public static Set decode(FriendlyByteBuf buf) {
            Set p = new Set();
            p.key = buf.m_130277_();
            p.stringType = buf.readBoolean();
            p.boolValue = buf.readBoolean();
            p.stringValue = buf.m_130277_();
            return p;
        }

        public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            // The handler runs later via enqueueWork, on the main server thread, so serverData and
            // game rules are only touched there.
            ctx.enqueueWork(() -> {
                ServerPlayer sp = ctx.getSender();
                MinecraftServer server = sp == null ? null : sp.f_8924_;
                if (sp == null || server == null) return;
                // A rejected request sends a chat message and then a fresh state. The client's
                // optimistic local change is reverted rather than left out of sync.
                if (!canEdit(sp)) {
                    sp.m_5661_(Component.m_237115_("screen.sbw_addition.dev_debug.denied"), false);
                    sendState(sp); // 刷新一次，让客户端把可能误改的本地值拉回来
                    return;
                }
                // The three gamerule keys never touch serverData or the JSON file. Their values
                // live in the world's game rules instead.
                if (RADIO_KEY.equals(key) || SIGHT_KEY.equals(key) || VEHICLE_COMBAT_KEY.equals(key)) {
                    GameRules.Key<GameRules.BooleanValue> rule =
                            RADIO_KEY.equals(key) ? ModGameRules.RULE_RADIO_ENABLED
                                    : SIGHT_KEY.equals(key) ? ModGameRules.RULE_SIGHT_ALLOWED
                                    : ModGameRules.RULE_VEHICLE_COMBAT;
                    // The chosen rule key can be null when registration failed. In that case no
                    // rule is touched and the sender is told.
                    if (rule == null) {
                        // rule 没注册成功：不去动 gamerule，只记日志并提示操作者
                        DevDebugConfig.LOGGER.warn("[DevDebug] gamerule {} 未注册成功，本次改动没有生效（看启动日志里 [sbw_addition] failed to register game rule ...）", key);
                        sp.m_5661_(Component.m_237110_(
                                "screen.sbw_addition.dev_debug.gamerule_unavailable", key), false);
                    } else {
                        try {
                            server.m_129900_().m_46170_(rule).m_46246_(boolValue, server);
                            DevDebugConfig.LOGGER.info("[DevDebug] {} -> {} (by {})", key, boolValue, sp.m_36316_().getName());
                        } catch (Throwable t) {
                            DevDebugConfig.LOGGER.warn("[DevDebug] 设置 gamerule 失败：{}", key, t);
                            sp.m_5661_(Component.m_237110_(
                                    "screen.sbw_addition.dev_debug.gamerule_unavailable", key), false);
                        }
                    }
                } else if (stringType) {
                    setString(key, stringValue);
                    save(server);
                } else {
                    set(key, boolValue);
                    save(server);
                }
                // The broadcast happens after every permitted request, even when a gamerule change
                // failed, so all clients converge on the server's actual values.
                broadcast(server);
            });
            // The packet is marked handled immediately. The queued work above still runs
            // afterwards.
            ctx.setPacketHandled(true);
        }
    }

    // ======== 网络包：S→C 状态下发 ========

    public static class State {
        /**
         * Holds the serialized Data for the client to parse; encode substitutes "{}" when it is
         * null.
         */
        public String json;
        /**
         * Reflects the recipient's own permission at send time. It is not a global flag.
         */
        public boolean canEdit;
        /** 收音机开关（gamerule）。 */
        public boolean radioEnabled;
        /** 简化瞄准镜总开关（gamerule）。 */
        public boolean sightAllowed;
        /** 载具战斗规则开关（gamerule）。 */
        public boolean vehicleCombatEnabled;

        public State() {
        }

        public State(String json, boolean canEdit, boolean radioEnabled, boolean sightAllowed, boolean vehicleCombatEnabled) {
            this.json = json;
            this.canEdit = canEdit;
            this.radioEnabled = radioEnabled;
            this.sightAllowed = sightAllowed;
            this.vehicleCombatEnabled = vehicleCombatEnabled;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130070_(json == null ? "{}" : json);
            buf.writeBoolean(canEdit);
            buf.writeBoolean(radioEnabled);
            buf.writeBoolean(sightAllowed);
            buf.writeBoolean(vehicleCombatEnabled);
        }

        public static State decode(FriendlyByteBuf buf) {
            // Fields are read in the exact order State.encode writes them.
            State p = new State();
            p.json = buf.m_130277_();
            p.canEdit = buf.readBoolean();
            p.radioEnabled = buf.readBoolean();
            p.sightAllowed = buf.readBoolean();
            p.vehicleCombatEnabled = buf.readBoolean();
            return p;
        }

        public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                // The state is applied only when this packet is received on the client side.
                // Otherwise the queued work does nothing.
                if (ctx.getDirection().getReceptionSide().isClient()) {
                    DevDebugConfig.applyServerState(json, canEdit, radioEnabled, sightAllowed, vehicleCombatEnabled);
                }
            });
            ctx.setPacketHandled(true);
        }
    }
}
