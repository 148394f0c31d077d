// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.Ingredient: a set of accepted item stacks; test() matches by item.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient f_43901_ = new Ingredient(new ItemStack[0]); // EMPTY
    private final ItemStack[] items;

    protected Ingredient(ItemStack[] items) { this.items = Arrays.stream(items).filter(s -> !s.m_41619_()).toArray(ItemStack[]::new); }

    public static Ingredient m_43929_(ItemLike... items) { return new Ingredient(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new)); } // of(items)

    public ItemStack[] m_43908_() { return items; } // getItems

    @Override public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (items.length == 0) return stack.m_41619_();
        for (ItemStack s : items) if (s.m_41720_() == stack.m_41720_()) return true;
        return false;
    }
}
