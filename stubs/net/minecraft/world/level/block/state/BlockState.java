// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.BlockState: a state of one block (tags and sound type come from the block).
package net.minecraft.world.level.block.state;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;

public class BlockState {
    private final Block owner;

    public BlockState(Block owner) { this.owner = owner; }

    public Block m_60734_() { return owner; } // getBlock
    public boolean m_204336_(TagKey<Block> tag) { return owner.tags.contains(tag); } // is(tag)
    public SoundType m_60827_() { return owner.m_49962_(this); } // getSoundType
    public boolean m_60795_() { return owner == Blocks.f_50016_; } // isAir

    @Override public String toString() { return "Block" + owner.toString().substring("Block".length()); }
}
