package LOL_141.sbw_addition.network;

import LOL_141.sbw_addition.compat.DevDebugSync;
import LOL_141.sbw_addition.init.ModGameRules;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 车载电台的服务端部分。
 *
 * <ul>
 *   <li><b>请求</b>：只接受正乘坐该载具的玩家发来的 {@link VehicleRadioPacket}，且仅在 gamerule
 *       {@code sbw_addition:radioEnabled} 打开时（{@link ModGameRules#isRadioEnabled}）。</li>
 *   <li><b>状态</b>：记住哪些载具的电台开着，并把每次变更转发给载具所在维度的全部玩家。</li>
 *   <li><b>登录</b>：玩家登录时补发他所在维度里开着的电台。</li>
 *   <li><b>规则变更</b>：{@link #onRadioEnabledChanged} 向每个玩家发 {@link RadioEnabledPacket}；
 *       规则关闭时忘掉全部电台状态。</li>
 * </ul>
 *
 * 由 Mod 主类注册到 Forge 总线（静态 @SubscribeEvent 方法）。所有方法都在服务端主线程上运行。
 */
public final class VehicleRadioServer {

    private static final Logger LOGGER = LoggerFactory.getLogger("sbw_addition.VehicleRadio");

    /**
     * 开着的电台：载具实体 id → 载具所在维度。
     * Entity ids come from one static counter, so they are unique across all levels and one map
     * is enough. Insertion order is kept so a logging-in player hears radios in the order they
     * were turned on.
     */
    private static final Map<Integer, ServerLevel> RADIOS_ON = new LinkedHashMap<>();

    private VehicleRadioServer() {
    }

    /* ========================================================================== */
    /*  C2S 请求                                                                  */
    /* ========================================================================== */

    /**
     * 处理玩家发来的开关请求（由 {@link VehicleRadioPacket#handle} 在服务端主线程调用）。
     * 不合规的请求直接丢弃，不回包。
     */
    static void handleRequest(ServerPlayer sender, int vehicleId, boolean on) {
        if (sender == null) return;
        if (!ModGameRules.isRadioEnabled(sender.f_8924_)) {
            LOGGER.debug("[sbw_addition] radio request from {} ignored: rule {} is off",
                    sender.m_36316_().getName(), ModGameRules.RADIO_RULE_NAME);
            return;
        }
        // The vehicle must be one the sender is riding. Walking the whole riding chain also
        // accepts the root vehicle when the player sits on a seat entity that rides it.
        Entity vehicle = riddenVehicle(sender, vehicleId);
        if (vehicle == null || !(vehicle.m_9236_() instanceof ServerLevel level)) {
            LOGGER.debug("[sbw_addition] radio request from {} ignored: not riding entity {}",
                    sender.m_36316_().getName(), vehicleId);
            return;
        }
        setRadio(level, vehicleId, on);
    }

    /** 在 passenger 的乘坐链上找 id 为 vehicleId 的载具；不在链上返回 null。 */
    private static Entity riddenVehicle(Entity passenger, int vehicleId) {
        for (Entity e = passenger.m_20202_(); e != null; e = e.m_20202_()) {
            if (e.m_19879_() == vehicleId) return e;
        }
        return null;
    }

    /** 记下新状态，并转发给该维度的全部玩家（包括发起者本人，他的客户端也以服务端的话为准）。 */
    private static void setRadio(ServerLevel level, int vehicleId, boolean on) {
        pruneRemoved();
        if (on) {
            RADIOS_ON.put(vehicleId, level);
        } else {
            RADIOS_ON.remove(vehicleId);
        }
        // Relayed even when the state did not change, so a client that got out of step is put
        // right. A copy of the list is walked in case sending changes it.
        VehicleRadioPacket relay = new VehicleRadioPacket(vehicleId, on);
        for (ServerPlayer p : new ArrayList<>(level.m_6907_())) {
            NetworkHandler.sendToPlayer(relay, p);
        }
    }

    /**
     * 忘掉已不在世界里的载具（被摧毁、被移除或随区块卸载）。
     * A vehicle loaded again from disk is a new entity with a new id, so its old state would
     * never match again anyway.
     */
    private static void pruneRemoved() {
        RADIOS_ON.entrySet().removeIf(e -> {
            Entity vehicle = e.getValue().m_6815_(e.getKey());
            return vehicle == null || vehicle.m_213877_();
        });
    }

    /* ========================================================================== */
    /*  gamerule 变更                                                            */
    /* ========================================================================== */

    /**
     * {@code /gamerule sbw_addition:radioEnabled} 变更后由 {@link ModGameRules} 调用。
     * 规则关闭时忘掉全部电台状态；随后向每个在线玩家发送 {@link RadioEnabledPacket}。
     */
    public static void onRadioEnabledChanged(MinecraftServer server, boolean allowed) {
        if (!allowed) {
            if (!RADIOS_ON.isEmpty()) {
                LOGGER.info("[sbw_addition] {} turned off: {} radio(s) stopped", ModGameRules.RADIO_RULE_NAME, RADIOS_ON.size());
            }
            RADIOS_ON.clear();
        }
        if (server == null) return;
        for (ServerPlayer p : new ArrayList<>(server.m_6846_().m_11314_())) {
            NetworkHandler.sendToPlayer(new RadioEnabledPacket(allowed), p);
        }
        // The settings panel and the K key read DevDebugConfig.isRadioEnabled(), which only the
        // State packet updates; /gamerule alone would leave it stale, so resend it as the other
        // two rules do.
        DevDebugSync.broadcast(server);
    }

    /* ========================================================================== */
    /*  生命周期                                                                  */
    /* ========================================================================== */

    /** 玩家登录：补发他所在维度里开着的电台。 */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        if (RADIOS_ON.isEmpty() || !ModGameRules.isRadioEnabled(sp.f_8924_)) return;
        pruneRemoved();
        List<Integer> on = new ArrayList<>();
        for (Map.Entry<Integer, ServerLevel> e : RADIOS_ON.entrySet()) {
            // Compared by identity: only radios in the player's own level can be heard.
            if (e.getValue() == sp.m_9236_()) on.add(e.getKey());
        }
        for (int vehicleId : on) {
            NetworkHandler.sendToPlayer(new VehicleRadioPacket(vehicleId, true), sp);
        }
    }

    /** 服务器关闭：状态只属于这次运行的世界，全部丢弃（单人游戏里可能接着打开另一个存档）。 */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        RADIOS_ON.clear();
    }
}
