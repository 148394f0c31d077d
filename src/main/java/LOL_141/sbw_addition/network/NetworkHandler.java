/*
 * Creates the one Forge SimpleChannel for the mod, registers every packet class on it under a
 * fixed numeric id, and offers typed helpers that send a packet to the server, to one player, or
 * to each player of a server. The protocol version is read from the mod's own metadata when the
 * class initializes, and both connection predicates compare against it, so client and server must
 * report identical strings; for example, "1.2.0" and "1.2.1" do not match. PROTOCOL_VERSION is
 * declared before CHANNEL because the bound references PROTOCOL_VERSION::equals capture its value
 * at the moment CHANNEL is built. Ids run from 0 to 6, and OpRequest is registered with 6 before
 * Result with 5, which does not matter because each call names its id explicitly.
 */
package LOL_141.sbw_addition.network;

import LOL_141.sbw_addition.compat.DevDebugSync;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * 网络通道注册入口。
 *
 * 通过 {@link NetworkRegistry#newSimpleChannel(ResourceLocation, java.util.function.Supplier,
 * java.util.function.Predicate, java.util.function.Predicate)} 创建了一个唯一通道
 * {@code sbw_addition:vehicle_radio}，并在 {@link #register()} 中注册了所有需要在客户端 / 服务端
 * 之间传输的数据包：
 *
 *   - {@link VehicleRadioPacket}：车载电台数据包，客户端与服务端双向发送。
 *   - {@link RadioEnabledPacket}：S2C，服务端 → 客户端通知电台启用状态。
 *   - {@link DevDebugSync.Set}：C2S，客户端 → 服务端请求修改开发者调试设置。
 *   - {@link DevDebugSync.State}：S2C，服务端 → 客户端推送开发者调试状态。
 *   - {@link ShotPosPackets.EditBatch}：C2S，客户端 → 服务端批量提交某个类型的 ShotPos 改动。
 *   - {@link ShotPosPackets.Result}：S2C，服务端 → 客户端播报操作结果文案。
 *   - {@link ShotPosPackets.OpRequest}：C2S，客户端 → 服务端执行单项 ShotPos 操作。
 *
 * 协议版本号取自当前 Mod 的元数据版本。客户端 / 服务端版本不一致时连接会被拒绝。
 */
public final class NetworkHandler {

    /**
     * 网络协议版本号。优先取自 ModList 元数据中的版本，解析失败时退化为 "1"。
     */
    public static final String PROTOCOL_VERSION = resolveProtocolVersion();

    /** Mod 网络通道实例，整个 Mod 只会创建这一个 */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sbw_addition", "vehicle_radio"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals);

    /**
     * Only static members are used, so the private constructor keeps the class from being
     * instantiated.
     */
    private NetworkHandler() {
    }

    /* ========================================================================== */
    /*  协议版本解析                                                              */
    /* ========================================================================== */

    private static String resolveProtocolVersion() {
        // Any Throwable, including ModList not being ready during class initialization, falls back
        // to "1"; whatever comes out is fixed for the rest of the run, because it feeds a static
        // final field.
        try {
            // Looks up the mod id "sbw_addition", the same namespace used for the channel name.
            Optional<? extends ModContainer> container = ModList.get().getModContainerById("sbw_addition");
            if (!container.isPresent()) {
                return "1";
            }
            String v = container.get().getModInfo().getVersion().toString();
            // A blank version also becomes "1", so such a build matches only peers that also
            // resolve to "1".
            return v == null || v.isEmpty() ? "1" : v;
        } catch (Throwable ignored) {
            // ModList 不可用时退化为默认值
            return "1";
        }
    }

    /* ========================================================================== */
    /*  注册入口                                                                  */
    /* ========================================================================== */

    /**
     * 注册所有数据包到通道，客户端 / 服务端共用此方法。
     *
     * <p>消息 ID 是反序列化时的判别字段，必须在所有版本之间保持稳定，<em>不要随意复用</em>。</p>
     */
    public static void register() {
        // ---- 车载电台数据包 ----
        CHANNEL.registerMessage(0, VehicleRadioPacket.class,
                VehicleRadioPacket::encode, VehicleRadioPacket::decode, VehicleRadioPacket::handle);

        // ---- S2C：电台启用状态通知 ----
        CHANNEL.registerMessage(1, RadioEnabledPacket.class,
                RadioEnabledPacket::encode, RadioEnabledPacket::decode, RadioEnabledPacket::handle);

        // ---- C2S：开发者调试设置请求 ----
        CHANNEL.registerMessage(2, DevDebugSync.Set.class,
                DevDebugSync.Set::encode, DevDebugSync.Set::decode, DevDebugSync.Set::handle);

        // ---- S2C：开发者调试状态同步 ----
        CHANNEL.registerMessage(3, DevDebugSync.State.class,
                DevDebugSync.State::encode, DevDebugSync.State::decode, DevDebugSync.State::handle);

        // ---- C2S：ShotPos 批量改动 ----
        CHANNEL.registerMessage(4, ShotPosPackets.EditBatch.class,
                ShotPosPackets.EditBatch::encode, ShotPosPackets.EditBatch::decode, ShotPosPackets.EditBatch::handle);

        // ---- C2S：ShotPos 单项操作请求 ----
        CHANNEL.registerMessage(6, ShotPosPackets.OpRequest.class,
                ShotPosPackets.OpRequest::encode, ShotPosPackets.OpRequest::decode, ShotPosPackets.OpRequest::handle);

        // ---- S2C：ShotPos 操作结果反馈 ----
        CHANNEL.registerMessage(5, ShotPosPackets.Result.class,
                ShotPosPackets.Result::encode, ShotPosPackets.Result::decode, ShotPosPackets.Result::handle);
    }

    /* ========================================================================== */
    /*  便捷发送接口                                                              */
    /* ========================================================================== */

    /**
     * 客户端 → 服务端：发送车载电台数据包。
     */
    public static void sendToServer(VehicleRadioPacket packet) {
        // Each sendToServer overload forwards to the same channel; the overloads only limit which
        // packet types are offered for client-to-server use.
        CHANNEL.sendToServer(packet);
    }

    /**
     * 客户端 → 服务端：请求修改开发者调试设置。
     */
    public static void sendToServer(DevDebugSync.Set packet) {
        CHANNEL.sendToServer(packet);
    }

    /**
     * 客户端 → 服务端：批量提交 ShotPos 改动。
     */
    public static void sendToServer(ShotPosPackets.EditBatch packet) {
        CHANNEL.sendToServer(packet);
    }

    /**
     * 客户端 → 服务端：发送 ShotPos 单项操作请求。
     */
    public static void sendToServer(ShotPosPackets.OpRequest packet) {
        CHANNEL.sendToServer(packet);
    }

    /**
     * 服务端 → 单个客户端：推送 ShotPos 操作结果反馈文本。
     */
    public static void sendToPlayer(ShotPosPackets.Result packet, ServerPlayer player) {
        // The supplier returns the given player, so a Result sent here reaches that one player
        // only, unlike broadcastShotPosResult.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * 服务端 → 所有在线玩家：广播 ShotPos 操作结果文本。
     */
    public static void broadcastShotPosResult(MinecraftServer server, String message) {
        // A null server sends nothing instead of failing.
        if (server == null) return;
        // A new Result is built per player from the same message, and the lambda captures that
        // iteration's p, so each send targets its own player; with no players listed, nothing is
        // sent.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), new ShotPosPackets.Result(message));
        }
    }

    /**
     * 服务端 → 指定客户端：发送车载电台数据包。
     */
    public static void sendToPlayer(VehicleRadioPacket packet, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * 服务端 → 指定客户端：通知电台启用状态。
     */
    public static void sendToPlayer(RadioEnabledPacket packet, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * 服务端 → 指定客户端：推送开发者调试状态。
     */
    public static void sendToPlayer(DevDebugSync.State packet, ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
