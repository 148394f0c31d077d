// Stand-in for ywzj_vehicle's org.ywzj.vehicle.all.AllTabs: the misc creative tab's item list, filled before the tab is built.
package org.ywzj.vehicle.all;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.level.ItemLike;

public class AllTabs {
    public static final List<Supplier<? extends ItemLike>> MISC_ITEMS = new ArrayList<>();

    /** Stand-in extra: "builds" the misc tab by resolving every supplier in order. */
    public static List<ItemLike> buildMiscTab() {
        List<ItemLike> out = new ArrayList<>();
        for (Supplier<? extends ItemLike> s : MISC_ITEMS) out.add(s.get());
        return out;
    }
}
