// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag: an ordered NBT list of one element type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    public ListTag() {}

    private boolean accepts(Tag t) {
        if (t == null || t.m_7060_() == TAG_END) return false;
        if (type == TAG_END || list.isEmpty()) { type = t.m_7060_(); return true; }
        return type == t.m_7060_();
    }

    @Override public Tag get(int i) { return list.get(i); }
    @Override public int size() { return list.size(); }
    @Override public Tag set(int i, Tag t) { if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + t.m_7060_() + " to list of " + type); return list.set(i, t); }
    /**
     * A null tag fails here with UnsupportedOperationException, reporting type -1; Minecraft
     * throws NullPointerException while reading the null tag's id.
     */
    @Override public void add(int i, Tag t) { if (!accepts(t)) throw new UnsupportedOperationException("Trying to add tag of type " + (t == null ? -1 : t.m_7060_()) + " to list of " + type); list.add(i, t); }
    @Override public Tag remove(int i) { Tag t = list.remove(i); if (list.isEmpty()) type = TAG_END; return t; }

    public byte m_7264_() { return type; } // getElementType

    public double m_128772_(int i) { return i >= 0 && i < size() && get(i) instanceof DoubleTag n ? n.m_7061_() : 0.0; } // getDouble
    public float m_128775_(int i) { return i >= 0 && i < size() && get(i) instanceof FloatTag n ? n.m_7057_() : 0.0F; } // getFloat

    @Override public byte m_7060_() { return TAG_LIST; }
    @Override public ListTag m_6426_() { ListTag c = new ListTag(); for (Tag t : list) c.add(t.m_6426_()); return c; }
    @Override public String toString() { StringBuilder sb = new StringBuilder("["); for (int i = 0; i < size(); i++) { if (i > 0) sb.append(','); sb.append(get(i)); } return sb.append(']').toString(); }
}
