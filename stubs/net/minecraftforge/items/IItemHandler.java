// Stand-in for Forge's net.minecraftforge.items.IItemHandler: a slot inventory (the ITEM_HANDLER capability).
package net.minecraftforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    /** The live stack in the slot (callers may grow it in place). */
    ItemStack getStackInSlot(int slot);

    /** Returns what did not fit (empty when all fit); simulate leaves the inventory unchanged. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    ItemStack extractItem(int slot, int amount, boolean simulate);

    int getSlotLimit(int slot);
}
