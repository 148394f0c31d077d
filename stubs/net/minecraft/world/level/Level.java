// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Level: a world holding entities (insertion order), a sparse block map, game time, rules and a log of played sounds.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("overworld")); // OVERWORLD
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_nether")); // NETHER
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("the_end")); // END

    public final boolean f_46443_; // isClientSide
    public final RandomSource f_46441_ = RandomSource.m_216327_(); // random
    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    /** Game time in ticks; advanced by one per tickEntities(). */
    public long gameTime;
    /** Set by subclasses (ServerLevel uses its server's rules). */
    public GameRules gameRules = new GameRules();
    /** Stand-in: every sound played through m_5594_/m_6263_, in order. */
    public final List<PlayedSound> playedSounds = new ArrayList<>();

    public record PlayedSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    protected Level(boolean clientSide, ResourceKey<Level> dimension) { this.f_46443_ = clientSide; this.dimension = dimension; }

    public boolean m_5776_() { return f_46443_; } // isClientSide
    public ResourceKey<Level> m_46472_() { return dimension; } // dimension
    public long m_46467_() { return gameTime; } // getGameTime
    public RandomSource m_213780_() { return f_46441_; } // getRandom
    public MinecraftServer m_7654_() { return null; } // getServer

    // ---- entities ----
    public boolean m_7967_(Entity e) { // addFreshEntity
        if (e == null || e.m_213877_() || entities.contains(e)) return false;
        entities.add(e);
        return true;
    }
    public Entity m_6815_(int id) { for (Entity e : entities) if (e.m_19879_() == id && !e.m_213877_()) return e; return null; } // getEntity
    /** Snapshot of all loaded (non-removed) entities in insertion order. */
    public Iterable<Entity> entities() { List<Entity> out = new ArrayList<>(); for (Entity e : entities) if (!e.m_213877_()) out.add(e); return out; }
    public List<? extends Player> m_6907_() { List<Player> out = new ArrayList<>(); for (Entity e : entities()) if (e instanceof Player p) out.add(p); return out; } // players

    /** One tick: saves old positions, bumps tickCount, ticks every non-removed entity, then drops removed ones; advances game time. */
    public void tickEntities() {
        for (Entity e : new ArrayList<>(entities)) {
            if (e.m_213877_()) continue;
            e.m_146867_();
            e.f_19797_++;
            e.m_8119_();
        }
        entities.removeIf(Entity::m_213877_);
        gameTime++;
    }

    public <T extends Entity> List<T> m_6443_(Class<T> cls, AABB box, Predicate<? super T> filter) { // getEntitiesOfClass
        List<T> out = new ArrayList<>();
        for (Entity e : entities()) if (cls.isInstance(e) && e.m_20191_().m_82381_(box) && filter.test(cls.cast(e))) out.add(cls.cast(e));
        return out;
    }
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) { // getEntities
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities()) if (e != except && e.m_20191_().m_82381_(box) && filter.test(e)) out.add(e);
        return out;
    }

    // ---- blocks ----
    public BlockState m_8055_(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_()); } // getBlockState
    /**
     * The flags are ignored, so no neighbour updates or client syncing happen. The result is true
     * whenever the stored state differs by identity, so setting air where nothing was stored gives
     * true, where Minecraft would give false because nothing changed.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { // setBlock
        BlockPos key = new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        BlockState old = state.m_60795_() ? blocks.remove(key) : blocks.put(key, state);
        return old != state;
    }
    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); } // setBlockAndUpdate

    // ---- sounds ----
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) { // playSound at block
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }
    /**
     * The sound is only recorded in playedSounds; nothing is sent to players or played, unlike in
     * Minecraft.
     */
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) { // playSound at point
        playedSounds.add(new PlayedSound(except, x, y, z, sound, source, volume, pitch));
    }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.m_135782_() + (f_46443_ ? ", client" : ", server") + "]"; }
}
