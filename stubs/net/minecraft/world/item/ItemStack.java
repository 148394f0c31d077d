// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ItemStack: an item, a count and an optional NBT tag.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null); // EMPTY
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(ItemLike item) { this(item, 1); }
    public ItemStack(ItemLike item, int count) { this.item = item == null ? null : item.m_5456_(); this.count = count; }

    public boolean m_41619_() { return this == f_41583_ || item == null || count <= 0; } // isEmpty
    public Item m_41720_() { return m_41619_() ? null : item; } // getItem (null when empty: there is no AIR item here)
    public boolean m_150930_(Item i) { return !m_41619_() && item == i; } // is(item)
    public int m_41613_() { return m_41619_() ? 0 : count; } // getCount
    public void m_41764_(int n) { if (this != f_41583_) count = n; } // setCount
    public void m_41769_(int n) { m_41764_(count + n); } // grow
    public void m_41774_(int n) { m_41769_(-n); } // shrink
    public int m_41741_() { return item == null ? 64 : item.m_41459_(); } // getMaxStackSize

    public ItemStack m_41777_() { // copy
        if (m_41619_()) return f_41583_;
        ItemStack c = new ItemStack(item, count);
        if (tag != null) c.tag = tag.m_6426_();
        return c;
    }
    public ItemStack m_255036_(int n) { ItemStack c = m_41777_(); c.m_41764_(n); return c; } // copyWithCount

    public static boolean m_41656_(ItemStack a, ItemStack b) { return a.m_41720_() == b.m_41720_(); } // isSameItem
    public static boolean m_150942_(ItemStack a, ItemStack b) { return m_41656_(a, b) && Objects.equals(a.tag, b.tag); } // isSameItemSameTags

    @Override public String toString() { return m_41619_() ? "0 air" : count + " " + item; }
}
