// Stand-in for Forge's net.minecraftforge.server.ServerLifecycleHooks: the running server (set by the host while one runs).
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    public static MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }
}
