// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.LongTag: an immutable long NBT value.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    public static LongTag m_128882_(long value) { return new LongTag(value); } // valueOf

    @Override public byte m_7060_() { return TAG_LONG; }
    @Override public Number m_8103_() { return value; }
    @Override public String toString() { return value + "L"; }
}
