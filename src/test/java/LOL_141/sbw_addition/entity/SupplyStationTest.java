/*
 * Tests for the ammo supply station, run through a test game whose host ticks a server and a
 * client world together. Every test but the creative-tab check starts a world with
 * TestGame.newWorld, places a station by using the station item on a block (useOn, then place),
 * and finds stations again by scanning the level's entities. The resupply tests spawn
 * TrackedVehicle tanks that carry WeaponUnits holding Gun weapons, advance time with
 * ExampleHost.tick, and then sum ammo across the vehicles' slots. After each test, reset removes
 * any vehicle data registered under STATION and stops the server, so data one test puts into
 * CommonAssetsManager.VEHICLE_DATA cannot reach the next.
 */
package LOL_141.sbw_addition.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LOL_141.sbw_addition.TestGame;
import LOL_141.sbw_addition.init.ModEntities;
import LOL_141.sbw_addition.init.ModItems;

import java.util.ArrayList;
import java.util.List;

import example.ExampleHost;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.ywzj.vehicle.all.AllTabs;
import org.ywzj.vehicle.custom.CommonAssetsManager;
import org.ywzj.vehicle.custom.vehicle.BaseVehicleData;
import org.ywzj.vehicle.custom.weapon.data.BaseVehicleWeaponData;
import org.ywzj.vehicle.entity.InventoryEntity;
import org.ywzj.vehicle.entity.vehicle.AbstractVehicle;
import org.ywzj.vehicle.entity.vehicle.TrackedVehicle;
import org.ywzj.vehicle.vehicle.part.WeaponBayUnit;
import org.ywzj.vehicle.vehicle.part.WeaponUnit;
import org.ywzj.vehicle.vehicle.weapon.AbstractVehicleWeapon;

/** The ammo supply station: placing it, resupplying nearby ywzj vehicles, its saved state, its inventory, the creative tab. */
class SupplyStationTest {

    /**
     * Key for the station's ywzj vehicle data; one test registers data under it and reset removes
     * that data again.
     */
    private static final ResourceLocation STATION = new ResourceLocation("sbw_addition", "ammo_supply_station");
    /**
     * One shared entity type, 3 wide and 2 tall, used by tank() for every plain test vehicle.
     */
    private static final EntityType<TrackedVehicle> TANK =
            EntityType.Builder.<TrackedVehicle>m_20704_(TrackedVehicle::new, MobCategory.MISC).m_20699_(3F, 2F).m_20712_("tank");
    /**
     * Two separate ammo items; the bay gun lists OTHER_SHELL first, and that decides which item
     * fills its new stacks.
     */
    private static final Item SHELL = new Item(new Item.Properties());
    private static final Item OTHER_SHELL = new Item(new Item.Properties());

    /**
     * A weapon with a given magazine capacity, a given number of rounds already loaded, and a
     * reload ingredient made of the listed items.
     */
    static final class Gun extends AbstractVehicleWeapon<BaseVehicleWeaponData> {
        Gun(int capacity, int loaded, Item... ammo) {
            super(new BaseVehicleWeaponData(capacity, new BaseVehicleWeaponData.Reload(Ingredient.m_43929_(ammo), 20)));
            // Loaded rounds count against the capacity, so the station supplies only capacity
            // minus loaded minus stored.
            setRemainAmmo(loaded);
        }
    }

    /** A tank whose item handler takes at most 16 items a slot. */
    static final class SmallBayTank extends TrackedVehicle {
        /**
         * A four-slot handler whose slot limit is 16; it is handed out in place of the inherited
         * inventory.
         */
        final InventoryEntity.ItemHandler bay = new InventoryEntity.ItemHandler(4) {
            @Override public int getSlotLimit(int slot) { return 16; }
        };

        SmallBayTank(EntityType<? extends AbstractVehicle> type, Level level) {
            super(type, level);
        }

        @Override
        public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
            // Only the item-handler capability is redirected. The resupply test expects this bay,
            // not the inventory field, to be filled, so the station finds vehicle storage through
            // this capability.
            return cap == ForgeCapabilities.ITEM_HANDLER ? LazyOptional.of(() -> bay).cast() : super.getCapability(cap, side);
        }
    }

    @AfterEach
    void reset() {
        // Without this, a later test would place a station that picks up this test's vehicle data
        // and its setup.
        CommonAssetsManager.VEHICLE_DATA.remove(STATION);
        ExampleHost.stopServer();
    }

    /** Uses the station item (count 3) on the block by the player, as Minecraft does on a right click. */
    private static InteractionResult useOn(Player player, BlockPos pos, ItemStack stack) {
        // UseOnContext takes its item from the player's hand, so the stack has to be held there
        // first.
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        // The hit is the centre of the block on its top face; the placement test checks where the
        // station lands from it.
        BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);
        // Calls the item's use-on-block directly, with no client round trip, so the player's side
        // decides what happens.
        return stack.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    private static List<SupplyStationEntity> stations(Level level) {
        List<SupplyStationEntity> out = new ArrayList<>();
        // Walks every entity in the level; the list comes back in the order the level yields them.
        for (var e : level.entities()) if (e instanceof SupplyStationEntity s) out.add(s);
        return out;
    }

    private static SupplyStationEntity place(ServerPlayer player, BlockPos pos) {
        // Uses a one-item stack and requires SUCCESS before it looks for the new station.
        assertEquals(InteractionResult.SUCCESS, useOn(player, pos, new ItemStack(ModItems.AMMO_SUPPLY_STATION.get())));
        List<SupplyStationEntity> all = stations(player.m_9236_());
        // The newest station is taken to be the last one the level lists.
        return all.get(all.size() - 1);
    }

    private static TrackedVehicle tank(ServerLevel level, double x, WeaponUnit unit) {
        TrackedVehicle tank = TANK.m_20615_(level);
        // y 65 is the top face of a block at y 64, the height where stations placed on such blocks
        // stand.
        tank.m_6034_(x, 65, 0);
        // The weapon unit is added before spawning, so the station sees it from the first tick.
        tank.partUnits.add(unit);
        level.m_7967_(tank);
        return tank;
    }

    private static WeaponUnit turret(Gun gun) {
        WeaponUnit unit = new WeaponUnit("turret");
        unit.weapons.add(gun);
        return unit;
    }

    private static int count(TrackedVehicle v, Item item) {
        int n = 0;
        // Adds up the counts of every slot holding the item; slots with other items or empty slots
        // add nothing.
        for (int i = 0; i < v.inventory.getSlots(); i++) if (v.inventory.getStackInSlot(i).m_150930_(item)) n += v.inventory.getStackInSlot(i).m_41613_();
        return n;
    }

    @Test
    void theItemPlacesAStationInSurvivalAndInCreative() {
        ServerPlayer player = TestGame.newWorld();
        // The yaw is set here so the test can check that the station copies it.
        player.m_146922_(90F);
        ItemStack stack = new ItemStack(ModItems.AMMO_SUPPLY_STATION.get(), 3);
        assertEquals(InteractionResult.SUCCESS, useOn(player, new BlockPos(10, 64, -3), stack));
        SupplyStationEntity station = stations(player.m_9236_()).get(0);
        // Block (10, 64, -3) gives the block centre 10.5 and -2.5 and the top face y 65.
        assertEquals(new Vec3(10.5, 65.0, -2.5), station.m_20182_());
        assertEquals(90F, station.m_146908_());
        assertSame(ModEntities.SUPPLY_STATION.get(), station.m_6095_());
        // In survival one item is used: 3 becomes 2.
        assertEquals(2, stack.m_41613_());
        // The client sees it through the entity mirror.
        assertEquals(1, stations(Minecraft.m_91087_().f_91073_).size());

        // Sets one of the player's ability flags; the test name places this second case in
        // creative, where the stack stays at 2.
        player.m_150110_().f_35937_ = true;
        assertEquals(InteractionResult.SUCCESS, useOn(player, new BlockPos(0, 64, 0), stack));
        assertEquals(2, stations(player.m_9236_()).size());
        assertEquals(2, stack.m_41613_());

        List<Component> tooltip = new ArrayList<>();
        // Asks for the item's tooltip with the default flag; exactly one line is expected.
        stack.m_41720_().m_7373_(stack, player.m_9236_(), tooltip, TooltipFlag.f_256752_);
        assertEquals(List.of("Use on a block to place a supply station that refills the ammo of nearby vehicles"),
                tooltip.stream().map(Component::getString).toList());
    }

    @Test
    void onTheClientSideTheItemPlacesNothing() {
        ServerPlayer player = TestGame.newWorld();
        Minecraft mc = Minecraft.m_91087_();
        ItemStack stack = new ItemStack(ModItems.AMMO_SUPPLY_STATION.get(), 3);
        // Uses the client's own player: the result is still SUCCESS, but neither world gains a
        // station and the stack keeps all 3.
        assertEquals(InteractionResult.SUCCESS, useOn(mc.f_91074_, new BlockPos(0, 64, 0), stack));
        assertTrue(stations(mc.f_91073_).isEmpty());
        assertTrue(stations(player.m_9236_()).isEmpty());
        assertEquals(3, stack.m_41613_());
    }

    @Test
    void withYwzjVehicleDataTheStationIsBuiltFromIt() {
        ServerPlayer player = TestGame.newWorld();
        player.m_146922_(-45F);
        // The data's entity supplier is the station type; its setup hook adds one turret unit.
        BaseVehicleData data = new BaseVehicleData(STATION, ModEntities.SUPPLY_STATION::get);
        data.setup = v -> v.partUnits.add(new WeaponUnit("turret"));
        CommonAssetsManager.VEHICLE_DATA.put(STATION, data);
        SupplyStationEntity station = place(player, new BlockPos(1, 70, 1));
        // The station keeps this exact data object and runs its setup, which leaves one part unit.
        assertSame(data, station.vehicleData);
        assertEquals(1, station.getPartUnits().size());
        // Block (1, 70, 1) becomes centre (1.5, 71, 1.5) on the top face.
        assertEquals(new Vec3(1.5, 71.0, 1.5), station.m_20182_());
        assertEquals(-45F, station.m_146908_());
    }

    @Test
    void everyIntervalTheStationTopsUpWhatIsMissingBeyondLoadedAndStoredAmmo() {
        ServerPlayer player = TestGame.newWorld();
        ServerLevel level = (ServerLevel) player.m_9236_();
        SupplyStationEntity station = place(player, new BlockPos(0, 64, 0));

        // Capacity 30, loaded 10, stored 15: 5 more into the stored stack.
        TrackedVehicle tank = tank(level, 5, turret(new Gun(30, 10, SHELL)));
        // Slot 3, not 0, shows that the station tops up an existing stack wherever it sits.
        tank.inventory.setStackInSlot(3, new ItemStack(SHELL, 15));
        // A sub-unit's bay weapon, empty, nothing stored: new stacks of the ammo's first item.
        WeaponUnit bay = new WeaponUnit("bay");
        // Bay weapon: capacity 100, none loaded or stored, so 100 are missing. They come as
        // OTHER_SHELL, the ingredient's first item, split 64 + 36 over slots 0 and 1.
        bay.weaponBayUnits.put(new Gun(100, 0, OTHER_SHELL, SHELL), new WeaponBayUnit("bay0"));
        WeaponUnit hull = new WeaponUnit("hull");
        hull.getSubWeaponUnits().add(bay);
        TrackedVehicle apc = tank(level, -10, hull);
        // Out of range (default 24), though inside the search box, gets nothing.
        TrackedVehicle far = tank(level, 20, turret(new Gun(30, 0, SHELL)));
        // The station stands at (0.5, 65, 0.5); from (20, 65, 20) that is sqrt(19.5² + 19.5²) ≈
        // 27.6, beyond 24.
        far.m_6034_(20, 65, 20);
        // A handler with a slot limit of 16 fills its stored stack of 10 up to 16, the rest goes to a new stack.
        SmallBayTank small = EntityType.Builder.<SmallBayTank>m_20704_(SmallBayTank::new, MobCategory.MISC).m_20712_("small").m_20615_(level);
        small.m_6034_(0, 65, 5);
        small.partUnits.add(turret(new Gun(30, 0, SHELL)));
        // Capacity 30, none loaded, 10 stored: 20 missing. 6 fill slot 0 to its limit of 16 and 14
        // go into slot 1.
        small.bay.setStackInSlot(0, new ItemStack(SHELL, 10));
        level.m_7967_(small);

        // With the default interval of 20, nothing arrives in the first 19 ticks; the 20th tick
        // does the supply.
        ExampleHost.tick(19);
        assertEquals(15, count(tank, SHELL));
        ExampleHost.tick(1);
        // 30 - 10 loaded - 15 stored = 5, so the stack grows from 15 to 20.
        assertEquals(20, tank.inventory.getStackInSlot(3).m_41613_());
        assertEquals(100, count(apc, OTHER_SHELL));
        assertEquals(List.of(64, 36), List.of(apc.inventory.getStackInSlot(0).m_41613_(), apc.inventory.getStackInSlot(1).m_41613_()));
        assertEquals(0, count(far, SHELL));
        assertEquals(List.of(16, 14), List.of(small.bay.getStackInSlot(0).m_41613_(), small.bay.getStackInSlot(1).m_41613_()));

        // Nothing piles up on the next cycle, and an inactive station supplies nothing.
        ExampleHost.tick(20);
        assertEquals(20, count(tank, SHELL));
        // Emptying the stored stack makes 20 missing again; after 40 ticks, two whole intervals,
        // the count is still 0 because the station is inactive.
        station.setActive(false);
        tank.inventory.setStackInSlot(3, ItemStack.f_41583_);
        ExampleHost.tick(40);
        assertEquals(0, count(tank, SHELL));
    }

    @Test
    void rangeIntervalActiveAndProgressSurviveSavingWithTheSettersBounds() {
        ServerPlayer player = TestGame.newWorld();
        ServerLevel level = (ServerLevel) player.m_9236_();
        SupplyStationEntity station = place(player, new BlockPos(0, 64, 0));
        // Values below the bounds are raised to them: range 0.25 becomes 1 and interval -3 becomes
        // 1.
        station.setSupplyRange(0.25F);
        station.setSupplyInterval(-3);
        assertEquals(1F, station.getSupplyRange());
        assertEquals(1, station.getSupplyInterval());

        station.setSupplyRange(12F);
        station.setSupplyInterval(10);
        // 7 of the 10 ticks elapse, and that progress goes into the saved tag.
        ExampleHost.tick(7);
        station.setActive(false);
        // Writes the station's state into a new tag; the original is then removed so only the
        // loaded copy can supply.
        CompoundTag saved = station.m_20240_(new CompoundTag());
        station.m_146870_();

        SupplyStationEntity loaded = ModEntities.SUPPLY_STATION.get().m_20615_(level);
        // Loads the tag into a new entity of the same type.
        loaded.m_20258_(saved);
        assertEquals(12F, loaded.getSupplyRange());
        assertEquals(10, loaded.getSupplyInterval());
        assertEquals(false, loaded.isActive());
        // The progress (7 of 10) carries over: 3 more active ticks resupply.
        loaded.setActive(true);
        level.m_7967_(loaded);
        // The tank at x 11 is within the saved range of 12.
        TrackedVehicle tank = tank(level, 11, turret(new Gun(30, 0, SHELL)));
        // 7 + 2 = 9 ticks, still short of 10; the next tick completes the interval and supplies
        // all 30.
        ExampleHost.tick(2);
        assertEquals(0, count(tank, SHELL));
        ExampleHost.tick(1);
        assertEquals(30, count(tank, SHELL));

        // Loaded values pass through the setters' bounds; missing keys keep the defaults.
        CompoundTag bad = new CompoundTag();
        // Zero values in a tag are clamped to 1, as the setters do, and with no Active key the
        // station stays active.
        bad.m_128350_("SupplyRange", 0F);
        bad.m_128405_("SupplyInterval", 0);
        SupplyStationEntity clamped = ModEntities.SUPPLY_STATION.get().m_20615_(level);
        clamped.m_20258_(bad);
        assertEquals(1F, clamped.getSupplyRange());
        assertEquals(1, clamped.getSupplyInterval());
        assertEquals(true, clamped.isActive());
        SupplyStationEntity fresh = ModEntities.SUPPLY_STATION.get().m_20615_(level);
        // An empty tag leaves the defaults: range 24, interval 20.
        fresh.m_20258_(new CompoundTag());
        assertEquals(24F, fresh.getSupplyRange());
        assertEquals(20, fresh.getSupplyInterval());
    }

    @Test
    void interactingWithADestroyedStationOpensItsInventory() {
        ServerPlayer player = TestGame.newWorld();
        SupplyStationEntity station = place(player, new BlockPos(0, 64, 0));
        // While the station still has health, interacting passes.
        assertEquals(InteractionResult.PASS, station.m_6096_(player, InteractionHand.MAIN_HAND));
        station.setHealth(0F);
        // At zero health the same call succeeds and records the player as having opened the
        // inventory.
        assertEquals(InteractionResult.SUCCESS, station.m_6096_(player, InteractionHand.MAIN_HAND));
        assertEquals(List.of(player), station.inventoryOpenedBy);

        // On the client side the interaction is left to the server.
        Minecraft mc = Minecraft.m_91087_();
        // The client copy is found by the server entity's id.
        SupplyStationEntity mirror = (SupplyStationEntity) mc.f_91073_.m_6815_(station.m_19879_());
        mirror.setHealth(0F);
        // On the client copy the call passes and records no one.
        assertEquals(InteractionResult.PASS, mirror.m_6096_(mc.f_91074_, InteractionHand.MAIN_HAND));
        assertTrue(mirror.inventoryOpenedBy.isEmpty());
    }

    @Test
    void commonSetupPutsTheItemInYwzjsMiscTab() {
        TestGame.boot();
        // Only boots the game with no world; the misc tab has to contain the station item.
        assertTrue(AllTabs.buildMiscTab().contains(ModItems.AMMO_SUPPLY_STATION.get()));
    }
}
