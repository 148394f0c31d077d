// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CompoundTag: a named map of NBT values with MC's typed getters (0/false/"" when missing or mistyped).
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    /**
     * Keeps keys in insertion order; Minecraft's compound is backed by a HashMap, so its key order
     * is unspecified.
     */
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    /**
     * Throws NullPointerException on a null value; Minecraft throws IllegalArgumentException with
     * this message.
     */
    public Tag m_128365_(String key, Tag value) { if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key); return tags.put(key, value); } // put
    public void m_128405_(String key, int v) { tags.put(key, IntTag.m_128679_(v)); } // putInt
    public void m_128350_(String key, float v) { tags.put(key, FloatTag.m_128566_(v)); } // putFloat
    public void m_128379_(String key, boolean v) { tags.put(key, ByteTag.m_128273_(v)); } // putBoolean
    public void m_128362_(String key, UUID id) { ListTag l = new ListTag(); l.add(LongTag.m_128882_(id.getMostSignificantBits())); l.add(LongTag.m_128882_(id.getLeastSignificantBits())); tags.put(key, l); } // putUUID (stored as two longs here)

    public boolean m_128441_(String key) { return tags.containsKey(key); } // contains

    private NumericTag num(String key) { return tags.get(key) instanceof NumericTag n ? n : null; }
    public byte m_128445_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7063_(); } // getByte
    public int m_128451_(String key) { NumericTag n = num(key); return n == null ? 0 : n.m_7047_(); } // getInt
    public float m_128457_(String key) { NumericTag n = num(key); return n == null ? 0.0F : n.m_7057_(); } // getFloat
    public boolean m_128471_(String key) { return m_128445_(key) != 0; } // getBoolean
    public ListTag m_128437_(String key, int type) { // getList
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type) ? l : new ListTag();
    }
    public boolean m_128403_(String key) { return tags.get(key) instanceof ListTag l && l.size() == 2 && l.m_7264_() == TAG_LONG; } // hasUUID
    public UUID m_128342_(String key) { ListTag l = (ListTag) tags.get(key); return new UUID(((LongTag) l.get(0)).m_7046_(), ((LongTag) l.get(1)).m_7046_()); } // getUUID

    public CompoundTag m_128391_(CompoundTag other) { // merge
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag c && tags.get(e.getKey()) instanceof CompoundTag mine) mine.m_128391_(c);
            else tags.put(e.getKey(), e.getValue().m_6426_());
        }
        return this;
    }

    @Override public byte m_7060_() { return TAG_COMPOUND; }
    @Override public CompoundTag m_6426_() { CompoundTag c = new CompoundTag(); tags.forEach((k, v) -> c.tags.put(k, v.m_6426_())); return c; }
    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        tags.forEach((k, v) -> { if (sb.length() > 1) sb.append(','); sb.append(k).append(':').append(v); });
        return sb.append('}').toString();
    }
}
