// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Item: an item type with a max stack size; useOn passes, tooltips add nothing.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class Item implements ItemLike {
    private final int maxStackSize;

    public Item(Properties properties) { this.maxStackSize = properties.maxStackSize; }

    @Override public Item m_5456_() { return this; } // asItem
    public int m_41459_() { return maxStackSize; } // getMaxStackSize
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; } // useOn
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {} // appendHoverText

    /**
     * Minecraft's Item.toString prints the item's registry id, while this stub prints the class
     * name and identity hash.
     */
    @Override public String toString() { return "Item{" + getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this)) + "}"; }

    public static class Properties {
        int maxStackSize = 64;

        public Properties() {}

        public Properties m_41487_(int max) { this.maxStackSize = max; return this; } // stacksTo
    }
}
