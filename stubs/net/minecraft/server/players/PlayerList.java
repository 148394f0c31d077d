// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList: the server's online players.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }

    public List<ServerPlayer> m_11314_() { return players; }

    public void add(ServerPlayer player) { if (!players.contains(player)) players.add(player); }

    /**
     * Only takes the player off the list, unlike Minecraft, which also saves the player and
     * removes it from its level.
     */
    public void remove(ServerPlayer player) { players.remove(player); }
}
