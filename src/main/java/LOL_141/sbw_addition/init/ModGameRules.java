/*
 * Registers three boolean game rules and offers readers for them that tolerate missing values.
 * register() fills the three public keys through registerBoolean, which returns null instead of
 * throwing. Each is*() reader therefore checks both the server and its key, and falls back to a
 * fixed default when either is missing or the read throws. The change callbacks bound into each
 * rule push updates outward: the radio rule goes to VehicleRadioServer, and the sight and combat
 * rules go to DevDebugSync.broadcast. The readers can be called before register() and still answer
 * with their defaults.
 */
package LOL_141.sbw_addition.init;

import LOL_141.sbw_addition.compat.DevDebugSync;
import LOL_141.sbw_addition.network.VehicleRadioServer;

import java.util.function.BiConsumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.GameRules;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义 GameRule 注册与访问辅助。
 *
 * 共三条布尔规则：
 * {@link #RULE_RADIO_ENABLED}（默认 {@code true}）、
 * {@link #RULE_SIGHT_ALLOWED}（默认 {@code true}）、
 * {@link #RULE_VEHICLE_COMBAT}（默认 {@code false}）。
 */
public final class ModGameRules {

    private static final Logger LOGGER = LoggerFactory.getLogger("sbw_addition.GameRules");

    /** GameRule 标识。 */
    public static final String RADIO_RULE_NAME = "sbw_addition:radioEnabled";

    public static final String SIGHT_RULE_NAME = "sbw_addition:allowSimplifiedGunSight";
    public static final String VEHICLE_COMBAT_RULE_NAME = "sbw_addition:vehicleCombatRules";

    /** 注册成功后的规则 key；注册失败时保持 {@code null}。 */
    public static GameRules.Key<GameRules.BooleanValue> RULE_RADIO_ENABLED = null;
    /**
     * Same null-until-registered rule as the radio key; the matching reader checks this field
     * before reading it.
     */
    public static GameRules.Key<GameRules.BooleanValue> RULE_SIGHT_ALLOWED = null;
    public static GameRules.Key<GameRules.BooleanValue> RULE_VEHICLE_COMBAT = null;

    private ModGameRules() {
    }

    /**
     * 注册全部规则。
     * <p>
     * 注册本身失败时不抛异常——对应 key 保持 {@code null}，读取方法会回退到各自的默认值。
     */
    public static void register() {
        // Each call is independent, so one failed registration leaves the other keys registered
        // while its own key stays null.
        RULE_RADIO_ENABLED = registerBoolean(RADIO_RULE_NAME, true, ModGameRules::onRadioRuleChanged);
        RULE_SIGHT_ALLOWED = registerBoolean(SIGHT_RULE_NAME, true, ModGameRules::onSightRuleChanged);
        RULE_VEHICLE_COMBAT = registerBoolean(VEHICLE_COMBAT_RULE_NAME, false, ModGameRules::onVehicleCombatRuleChanged);
    }

    private static GameRules.Key<GameRules.BooleanValue> registerBoolean(String name,
                                                               boolean defaultValue,
                                                               BiConsumer<MinecraftServer, GameRules.BooleanValue> onChange) {
        try {
            // The change callback is baked into the rule type, so it runs on every change of this
            // rule's value on a server.
            GameRules.Type<GameRules.BooleanValue> type = GameRules.BooleanValue.m_46252_(defaultValue, onChange);
            GameRules.Key<GameRules.BooleanValue> key = GameRules.m_46189_(name, GameRules.Category.MISC, type);
            LOGGER.info("[sbw_addition] registered game rule {} (default: {})", name, defaultValue);
            return key;
        } catch (Throwable t) {
            LOGGER.error("[sbw_addition] failed to register game rule {}（这条规则不可用：/gamerule 与 Shift+O 里对应的服务器开关都会失效）",
                    name, t);
            return null;
        }
    }

    /**
     * 电台规则变更后调用，把新值交给 {@link VehicleRadioServer}。
     */
    private static void onRadioRuleChanged(MinecraftServer server, GameRules.BooleanValue value) {
        boolean allowed = value.m_46223_();
        VehicleRadioServer.onRadioEnabledChanged(server, allowed);
    }

    /**
     * sbw_addition:allowSimplifiedGunSight 变更后通过 {@link DevDebugSync} 广播。
     */
    private static void onSightRuleChanged(MinecraftServer server, GameRules.BooleanValue value) {
        // The new value is not read here; only the server is handed to broadcast.
        DevDebugSync.broadcast(server);
    }

    /**
     * 战斗规则 gamerule 变更后记录日志并通过 {@link DevDebugSync} 广播。
     */
    private static void onVehicleCombatRuleChanged(MinecraftServer server, GameRules.BooleanValue value) {
        LOGGER.info("[sbw_addition] vehicle combat rules -> {}", value.m_46223_());
        DevDebugSync.broadcast(server);
    }

    /**
     * 读取当前的 "是否允许车载电台" 状态。默认放行。
     * 传入 {@code null}、规则未注册或读取异常时返回 {@code true}。
     */
    public static boolean isRadioEnabled(MinecraftServer server) {
        // A null server or unregistered key returns true before any rule lookup. For example,
        // isRadioEnabled(null) is true even when a running server has the rule set to false.
        if (server == null || RULE_RADIO_ENABLED == null) {
            return true;
        }
        try {
            return server.m_129900_().m_46207_(RULE_RADIO_ENABLED);
        } catch (Throwable t) {
            // 读取异常：保守放行。
            return true;
        }
    }

    /**
     * 读取当前的 "是否允许简约开火台视觉" 状态。默认放行。
     * 服务器不存在、规则未注册或读取异常时返回 {@code true}。
     */
    public static boolean isSightAllowed(MinecraftServer server) {
        if (server == null || RULE_SIGHT_ALLOWED == null) {
            return true;
        }
        try {
            return server.m_129900_().m_46207_(RULE_SIGHT_ALLOWED);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * 读取战斗规则 gamerule 当前值。
     * 默认关闭；服务器不存在、规则未注册或读取异常时返回 {@code false}。
     */
    public static boolean isVehicleCombatEnabled(MinecraftServer server) {
        // Unlike the other two readers, every fallback path here yields false, which matches this
        // rule's registered default of false.
        if (server == null || RULE_VEHICLE_COMBAT == null) {
            return false;
        }
        try {
            return server.m_129900_().m_46207_(RULE_VEHICLE_COMBAT);
        } catch (Throwable t) {
            return false;
        }
    }
}
