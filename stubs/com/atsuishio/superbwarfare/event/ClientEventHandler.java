// Stand-in for Superb Warfare's ClientEventHandler: client tick input for the driven vehicle (key bits, zoom) and the vehicle camera.
package com.atsuishio.superbwarfare.event;

import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.network.SbwNetwork;
import com.atsuishio.superbwarfare.network.VehicleMovementMessage;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import org.lwjgl.glfw.GLFW;

public class ClientEventHandler {
    /** True while the driver aims (use key held while driving). */
    public static boolean zoomVehicle = false;
    /** The key bits last sent to the server. */
    public static short lastSentKeys;

    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END) handleVehicleInput();
    }

    private static boolean isKeyDown(int key) {
        return InputConstants.m_84830_(0L, key); // the stand-in Window has no native handle; keys are global
    }

    /** Driver only: builds the key bits (0x01 A, 0x02 D, 0x04 W, 0x08 S, 0x10 Space, 0x20 Shift) and sends them. */
    public static void handleVehicleInput() {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || !(player.m_20202_() instanceof VehicleEntity vehicle) || vehicle.m_146895_() != player) {
            zoomVehicle = false;
            return;
        }
        zoomVehicle = mc.f_91066_.f_92095_.m_90832_();
        short keys = 0;
        if (isKeyDown(GLFW.GLFW_KEY_A)) keys |= 0x01;
        if (isKeyDown(GLFW.GLFW_KEY_D)) keys |= 0x02;
        if (isKeyDown(GLFW.GLFW_KEY_W)) keys |= 0x04;
        if (isKeyDown(GLFW.GLFW_KEY_S)) keys |= 0x08;
        if (isKeyDown(GLFW.GLFW_KEY_SPACE)) keys |= 0x10;
        if (isKeyDown(GLFW.GLFW_KEY_LEFT_SHIFT)) keys |= 0x20;
        sendVehicleKeys(vehicle, keys);
    }

    /** The client simulates the vehicle it drives with the same bits it sends to the server. */
    private static void sendVehicleKeys(VehicleEntity vehicle, short keys) {
        vehicle.applyKeys(keys);
        lastSentKeys = keys;
        SbwNetwork.CHANNEL.sendToServer(new VehicleMovementMessage(keys));
    }

    /** Camera position for the local player riding a vehicle (zooming while zoomVehicle), or null when not riding one. */
    public static Vec3 getCameraPosition(float partialTicks) {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null || !(player.m_20202_() instanceof VehicleEntity vehicle)) return null;
        return vehicle.getCameraPosition(player, partialTicks, zoomVehicle);
    }
}
