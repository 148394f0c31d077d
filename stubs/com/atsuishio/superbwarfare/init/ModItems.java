// Stand-in for Superb Warfare's ModItems: the repair tool.
package com.atsuishio.superbwarfare.init;

import com.atsuishio.superbwarfare.item.RepairToolItem;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModItems {
    public static final DeferredRegister<Item> REGISTRY = DeferredRegister.create(ForgeRegistries.ITEMS, "superbwarfare");
    public static final RegistryObject<RepairToolItem> REPAIR_TOOL = REGISTRY.register("repair_tool", RepairToolItem::new);

    private ModItems() {}
}
