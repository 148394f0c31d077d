// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.FloatTag: an immutable float NBT value.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    public static FloatTag m_128566_(float value) { return new FloatTag(value); } // valueOf

    @Override public byte m_7060_() { return TAG_FLOAT; }
    @Override public Number m_8103_() { return value; }
    @Override public String toString() { return value + "f"; }
}
