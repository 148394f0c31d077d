// Stand-in for Superb Warfare's vehicle movement message: the driver's key bits, client -> server, applied to the driven vehicle.
package com.atsuishio.superbwarfare.network;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import java.util.function.Supplier;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public class VehicleMovementMessage {
    public final short keys;

    public VehicleMovementMessage(short keys) { this.keys = keys; }

    public static void encode(VehicleMovementMessage msg, FriendlyByteBuf buf) { buf.writeShort(msg.keys); }

    public static VehicleMovementMessage decode(FriendlyByteBuf buf) { return new VehicleMovementMessage(buf.readShort()); }

    public static void handle(VehicleMovementMessage msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player != null && player.m_20202_() instanceof VehicleEntity vehicle && vehicle.m_146895_() == player) vehicle.applyKeys(msg.keys);
        });
        ctx.get().setPacketHandled(true);
    }
}
