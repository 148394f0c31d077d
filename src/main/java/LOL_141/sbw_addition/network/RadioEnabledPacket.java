package LOL_141.sbw_addition.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * S2C：服务端 → 客户端通知 gamerule {@code sbw_addition:radioEnabled} 的新值（消息 ID 1）。
 *
 * 由 {@link VehicleRadioServer#onRadioEnabledChanged} 在规则变更时发给每个在线玩家。
 * 规则关闭时客户端停掉并忘记所有电台；规则打开时无需动作（之后由玩家按 K 重新打开）。
 */
public final class RadioEnabledPacket {
    public boolean enabled;

    public RadioEnabledPacket() {
    }

    public RadioEnabledPacket(boolean enabled) {
        this.enabled = enabled;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(enabled);
    }

    public static RadioEnabledPacket decode(FriendlyByteBuf buf) {
        RadioEnabledPacket p = new RadioEnabledPacket();
        p.enabled = buf.readBoolean();
        return p;
    }

    public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
        NetworkEvent.Context ctx = ctxSupplier.get();
        ctx.enqueueWork(() -> {
            // Only acted on where the packet is received on the client side.
            if (ctx.getDirection().getReceptionSide().isClient()) {
                VehicleRadioClient.onRadioEnabled(enabled);
            }
        });
        ctx.setPacketHandled(true);
    }
}
