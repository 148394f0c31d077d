// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntTag: an immutable int NBT value.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    public static IntTag m_128679_(int value) { return new IntTag(value); } // valueOf

    @Override public byte m_7060_() { return TAG_INT; }
    @Override public Number m_8103_() { return value; }
    @Override public String toString() { return value + ""; }
}
