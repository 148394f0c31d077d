// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ByteTag: an immutable byte NBT value.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    public static ByteTag m_128273_(boolean value) { return new ByteTag((byte) (value ? 1 : 0)); } // valueOf(boolean)

    @Override public byte m_7060_() { return TAG_BYTE; }
    @Override public Number m_8103_() { return value; }
    @Override public String toString() { return value + "b"; }
}
