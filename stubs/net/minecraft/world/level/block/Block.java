// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Block: a block type with one default state, a sound type and a mutable tag set.
package net.minecraft.world.level.block;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    /** Stand-in: the block tags this block is in (MC loads them from data/<ns>/tags/blocks). */
    public final Set<TagKey<Block>> tags = new HashSet<>();
    /** Stand-in: built-in id of vanilla blocks (null for others; the registry key is authoritative). */
    public final ResourceLocation builtInId;
    public SoundType soundType;
    private final BlockState defaultState;

    public Block() { this(null, SoundType.f_56742_); }
    public Block(SoundType soundType) { this(null, soundType); }
    public Block(ResourceLocation builtInId) { this(builtInId, SoundType.f_56742_); }
    public Block(ResourceLocation builtInId, SoundType soundType) { this.builtInId = builtInId; this.soundType = soundType; this.defaultState = new BlockState(this); }

    public BlockState m_49966_() { return defaultState; } // defaultBlockState
    public SoundType m_49962_(BlockState state) { return soundType; } // getSoundType(state)

    @Override public String toString() { return "Block{" + (builtInId != null ? builtInId : Integer.toHexString(System.identityHashCode(this))) + "}"; }
}
