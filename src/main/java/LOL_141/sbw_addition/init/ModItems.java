/*
 * Registers the supply station item in a deferred item register and, during common setup, tries to
 * append it by reflection to a static item list owned by ywzj_vehicle. register(modBus) must run
 * first, because it attaches both the register and the setup listener. The listener does nothing
 * unless that mod is loaded. Otherwise it reads the static MISC_ITEMS field and adds a supplier
 * that resolves the item later. Any failure along that path is caught and only logged.
 */
package LOL_141.sbw_addition.init;

import LOL_141.sbw_addition.item.SupplyStationItem;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 物品注册表。
 *
 * 当前只注册 {@link #AMMO_SUPPLY_STATION}：弹药补給站 spawn 物品（对应 {@link SupplyStationItem}）。
 * <p>
 * ywzj_vehicle 在场时，物品通过反射加入其 {@code org.ywzj.vehicle.all.AllTabs.MISC_ITEMS} 列表。
 */
public final class ModItems {

    private static final Logger LOGGER = LoggerFactory.getLogger(ModItems.class);

    /** ywzj_vehicle 的 modId（用于判断依赖是否在场）。 */
    public static final String YWZJ_MOD_ID = "ywzj_vehicle";

    public static final DeferredRegister<Item> ITEMS =
        DeferredRegister.create(ForgeRegistries.ITEMS, "sbw_addition");

    /** 弹药补給站 spawn 物品。 */
    public static final RegistryObject<Item> AMMO_SUPPLY_STATION = ITEMS.register(
        "ammo_supply_station",
        () -> new SupplyStationItem(new Item.Properties().m_41487_(16)));

    private ModItems() {
    }

    public static void register(IEventBus modBus) {
        ITEMS.register(modBus);
        modBus.addListener(ModItems::onCommonSetup);
    }

    /**
     * 在 CommonSetup 阶段：当 ywzj_vehicle 在场时，通过反射把补給站物品加入
     * 其 {@code AllTabs.MISC_ITEMS} 列表。失败时只记录警告。
     */
    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // 仅当 ywzj_vehicle 在场时才尝试注入。
        if (!ModList.get().isLoaded(YWZJ_MOD_ID)) {
            return;
        }
        try {
            Class<?> allTabs = Class.forName("org.ywzj.vehicle.all.AllTabs");
            Field miscItems = allTabs.getDeclaredField("MISC_ITEMS");
            // Allows the static field to be read even if it is not public; get(null) works only
            // because the field is static.
            miscItems.setAccessible(true);
            // The cast is unchecked, so a list of another element type is not detected here. A
            // list that rejects add() throws inside this try and ends in the warning below.
            @SuppressWarnings("unchecked")
            List<Supplier<? extends ItemLike>> list =
                (List<Supplier<? extends ItemLike>>) miscItems.get(null);
            // A method reference is added instead of the item itself, so the RegistryObject is
            // resolved only when the list's owner calls get().
            list.add(AMMO_SUPPLY_STATION::get);
            LOGGER.info("[VehicleTerrain] supply station item added to ywzj misc tab");
        } catch (Throwable t) {
            // Only t.toString() is logged, without a stack trace, and setup carries on.
            LOGGER.warn("[VehicleTerrain] failed to add supply station to ywzj misc tab: {}", t.toString());
        }
    }
}
