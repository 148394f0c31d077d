// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerLevel: a server world sharing its server's game rules; mirrors new entities to the client.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dim) {
        super(false, dim);
        this.server = server;
        this.gameRules = server.m_129900_();
    }

    @Override
    public MinecraftServer m_7654_() { return server; }

    /** getAllEntities: a snapshot of every loaded entity in this level. */
    public Iterable<Entity> m_8583_() { return entities(); }

    /** players: the ServerPlayers loaded in this level. */
    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** addFreshEntity; a non-player entity is also handed to server.clientMirror when a client is connected. */
    @Override
    public boolean m_7967_(Entity entity) {
        boolean added = super.m_7967_(entity);
        if (added && !(entity instanceof ServerPlayer) && server.clientMirror != null) server.clientMirror.accept(entity);
        return added;
    }
}
