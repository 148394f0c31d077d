// Stand-in for Minecraft 1.20.1's net.minecraft.server.MinecraftServer: logical server over a real world folder, with an overworld, players and datapack reloads.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;

public abstract class MinecraftServer implements Executor {
    private final Path worldFolder;
    private final GameRules gameRules = new GameRules();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final PackRepository packRepository;
    private ResourceManager resourceManager;
    public final ServerLevel overworld;
    /** Owner of a singleplayer world (set by IntegratedServer); null on a dedicated server. */
    public GameProfile singleplayerProfile;
    /** Set by the host while a client is connected: copies each new server entity into the client level. */
    public Consumer<Entity> clientMirror;
    /** The listeners run by the last successful reload. */
    public List<PreparableReloadListener> reloadListeners = List.of();

    protected MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder.toAbsolutePath().normalize();
        try {
            Files.createDirectories(m_129843_(LevelResource.f_78180_));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.packRepository = new PackRepository(m_129843_(LevelResource.f_78180_));
        this.resourceManager = packRepository.createResourceManager(packRepository.m_10523_());
        this.overworld = new ServerLevel(this, Level.f_46428_);
        levels.put(overworld.m_46472_(), overworld);
    }

    public GameRules m_129900_() { return gameRules; }

    public PlayerList m_6846_() { return playerList; }

    public Iterable<ServerLevel> m_129785_() { return levels.values(); }

    public ServerLevel m_129880_(ResourceKey<Level> dim) { return levels.get(dim); }

    public ServerLevel m_129783_() { return overworld; }

    /** getWorldPath: ROOT is the world folder, DATAPACK_DIR is <world>/datapacks. */
    public Path m_129843_(LevelResource resource) { return worldFolder.resolve(resource.m_78187_()).normalize(); }

    /** isSingleplayerOwner: the profile's name matches the singleplayer owner's (case-insensitive, as in Minecraft). */
    public boolean m_7779_(GameProfile profile) {
        return singleplayerProfile != null && profile != null && profile.getName() != null
                && profile.getName().equalsIgnoreCase(singleplayerProfile.getName());
    }

    public PackRepository m_129891_() { return packRepository; }

    public ResourceManager m_177941_() { return resourceManager; }

    /** Single-threaded world: runs the task at once. */
    @Override
    public void execute(Runnable task) { task.run(); }

    /** reloadResources: select the given packs and rerun every reload listener; on failure the old data and selection stay. */
    public CompletableFuture<Void> m_129861_(Collection<String> selectedIds) {
        try {
            List<String> ids = packRepository.rebuildSelected(selectedIds);
            reload(ids);
            packRepository.m_10509_(ids);
            return CompletableFuture.completedFuture(null);
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    }

    /** Loads data at server start: rescans <world>/datapacks, selects every available pack and runs the reload listeners. */
    public void loadResources() {
        packRepository.m_10506_();
        List<String> ids = packRepository.rebuildSelected(packRepository.m_10514_());
        reload(ids);
        packRepository.m_10509_(ids);
    }

    private void reload(List<String> ids) {
        MultiPackResourceManager manager = packRepository.createResourceManager(ids);
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        List<PreparableReloadListener> listeners = new ArrayList<>(event.getListeners());
        for (PreparableReloadListener listener : listeners) listener.reload(manager);
        resourceManager = manager;
        reloadListeners = listeners;
    }

    /** Creates the profile's ServerPlayer in the overworld and adds it to the player list and the level. */
    public ServerPlayer addPlayer(GameProfile profile) {
        ServerPlayer player = new ServerPlayer(this, overworld, profile);
        overworld.m_7967_(player);
        playerList.add(player);
        return player;
    }

    /** Removes the player from the player list and discards it from its level. */
    public void removePlayer(ServerPlayer player) {
        playerList.remove(player);
        player.m_146870_();
    }

    /** One server tick: ticks every level's entities. */
    public void tickServer() {
        for (ServerLevel level : levels.values()) level.tickEntities();
    }
}
