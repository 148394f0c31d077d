// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.DoubleTag: an immutable double NBT value.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    public static DoubleTag m_128500_(double value) { return new DoubleTag(value); } // valueOf

    @Override public byte m_7060_() { return TAG_DOUBLE; }
    @Override public Number m_8103_() { return value; }
    @Override public String toString() { return value + "d"; }
}
