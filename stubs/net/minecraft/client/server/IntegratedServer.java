// Stand-in for Minecraft 1.20.1's net.minecraft.client.server.IntegratedServer: singleplayer server owned by the local player's profile.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldFolder, GameProfile owner) {
        super(worldFolder);
        this.singleplayerProfile = owner;
    }
}
