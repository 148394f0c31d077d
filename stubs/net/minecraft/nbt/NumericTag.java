// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NumericTag: base of the number tags, readable as any number type.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number m_8103_(); // getAsNumber

    public byte m_7063_() { return m_8103_().byteValue(); } // getAsByte
    public int m_7047_() { return m_8103_().intValue(); } // getAsInt
    public long m_7046_() { return m_8103_().longValue(); } // getAsLong
    public float m_7057_() { return m_8103_().floatValue(); } // getAsFloat
    public double m_7061_() { return m_8103_().doubleValue(); } // getAsDouble

    @Override public Tag m_6426_() { return this; } // immutable
    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && m_8103_().equals(((NumericTag) o).m_8103_()); }
    @Override public int hashCode() { return m_8103_().hashCode(); }
}
