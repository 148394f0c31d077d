package LOL_141.sbw_addition.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * 车载电台数据包（消息 ID 0，客户端与服务端双向发送）。
 *
 *   - C2S：乘坐载具的玩家按 K，请求打开 / 关闭这辆载具的电台；由 {@link VehicleRadioServer} 校验并记录。
 *   - S2C：服务端把电台状态转发给该载具所在维度的全部玩家，玩家登录时也会补发正在开着的电台；
 *          客户端由 {@link VehicleRadioClient} 在载具处循环播放 / 停止 {@code sbw_addition:radio}。
 *
 * <pre>
 *   int     vehicleId ：载具实体 id（客户端与服务端一致）
 *   boolean on        ：true = 打开，false = 关闭
 * </pre>
 */
public final class VehicleRadioPacket {
    public int vehicleId;
    public boolean on;

    public VehicleRadioPacket() {
    }

    public VehicleRadioPacket(int vehicleId, boolean on) {
        this.vehicleId = vehicleId;
        this.on = on;
    }

    public void encode(FriendlyByteBuf buf) {
        // The order must match decode.
        buf.writeInt(vehicleId);
        buf.writeBoolean(on);
    }

    public static VehicleRadioPacket decode(FriendlyByteBuf buf) {
        VehicleRadioPacket p = new VehicleRadioPacket();
        p.vehicleId = buf.readInt();
        p.on = buf.readBoolean();
        return p;
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // The same class travels both ways, so the reception side decides what it means: on the
            // client it is the server's word on a radio, on the server it is a player's request.
            if (ctx.getDirection().getReceptionSide().isClient()) {
                VehicleRadioClient.apply(vehicleId, on);
            } else {
                VehicleRadioServer.handleRequest(ctx.getSender(), vehicleId, on);
            }
        });
        ctx.setPacketHandled(true);
    }
}
