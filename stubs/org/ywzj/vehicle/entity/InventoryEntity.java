// Stand-in for ywzj_vehicle's container entity base: an entity with an item inventory (ITEM_HANDLER capability) and an inventory screen.
package org.ywzj.vehicle.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;

public abstract class InventoryEntity extends Entity {
    public static final int DEFAULT_SLOTS = 27;

    public final ItemHandler inventory = new ItemHandler(DEFAULT_SLOTS);
    /** Every player this entity's inventory screen was opened for, in order. */
    public final List<Player> inventoryOpenedBy = new ArrayList<>();
    private final LazyOptional<IItemHandler> itemHandlerCap = LazyOptional.of(() -> inventory);

    protected InventoryEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        return cap == ForgeCapabilities.ITEM_HANDLER ? itemHandlerCap.cast() : super.getCapability(cap, side);
    }

    /** [openCustomInventoryScreen] opens this entity's inventory for the player: recorded in inventoryOpenedBy. */
    public void m_213583_(Player player) {
        inventoryOpenedBy.add(player);
    }

    /** A fixed-size slot inventory (Forge ItemStackHandler semantics: per-slot limit min(64, stack max)). */
    public static class ItemHandler implements IItemHandler {
        private ItemStack[] stacks;

        public ItemHandler(int size) {
            setSize(size);
        }

        public void setSize(int size) {
            stacks = new ItemStack[size];
            Arrays.fill(stacks, ItemStack.f_41583_);
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        public void setStackInSlot(int slot, ItemStack stack) {
            // A null stack is stored as empty here, where Forge's ItemStackHandler, backed by a
            // NonNullList, rejects null.
            stacks[slot] = stack == null ? ItemStack.f_41583_ : stack;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            // A slot outside the array returns the stack unchanged here, whereas Forge's
            // ItemStackHandler throws; this stub also skips isItemValid and never calls
            // onContentsChanged.
            if (stack.m_41619_() || slot < 0 || slot >= stacks.length) return stack;
            ItemStack existing = stacks[slot];
            int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
            if (!existing.m_41619_()) {
                if (!ItemStack.m_150942_(existing, stack)) return stack;
                limit -= existing.m_41613_();
            }
            if (limit <= 0) return stack;
            int moved = Math.min(limit, stack.m_41613_());
            if (!simulate) {
                if (existing.m_41619_()) stacks[slot] = stack.m_255036_(moved);
                else existing.m_41769_(moved);
            }
            return moved == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - moved);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ItemStack existing = stacks[slot];
            if (amount <= 0 || existing.m_41619_()) return ItemStack.f_41583_;
            int taken = Math.min(amount, existing.m_41613_());
            ItemStack out = existing.m_255036_(taken);
            if (!simulate) {
                existing.m_41774_(taken);
                if (existing.m_41619_()) stacks[slot] = ItemStack.f_41583_;
            }
            return out;
        }
    }
}
