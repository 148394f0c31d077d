/*
 * Tests how vehicle JSON in a world data pack turns into per-box damage rates and part health,
 * both at server start and after a reload. startWorld writes the data pack into a temporary world
 * before the server starts, so the JSON is read during startup. The tests check the loaded tables,
 * the scaling of gunfire by the box a shot hits, the cases that leave damage unchanged, and
 * repair-tool healing. Each test clears the bridge's static tables afterwards, so putRates from
 * one test never reaches another.
 */
package LOL_141.sbw_addition.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LOL_141.sbw_addition.TestGame;
import LOL_141.sbw_addition.coremod.ObbDamageBridge;
import LOL_141.sbw_addition.coremod.ObbPartHealthBridge;

import com.atsuishio.superbwarfare.data.CustomData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.PartHealth;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.GenericVehicleEntity;
import com.atsuishio.superbwarfare.init.ModDamageTypes;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.item.RepairToolItem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import example.ExampleHost;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Hitbox damage rates and part health from vehicle JSON in a world data pack. */
class ObbVehicleDataTest {

    /**
     * The id under which both the rate table and CustomData.VEHICLE_DATA are looked up, matching
     * the tank.json file that writeTank places under the superbwarfare namespace.
     */
    private static final String TANK = "superbwarfare:tank";
    /** Body y 0..2, turret y 2..3 above it; rates 0.5 / 0 / bad "2" / bad -1 / missing; Turret Health 50 and 80. */
    private static final String TANK_JSON = """
            {"MaxHealth": 100, "PartHealth": {"Turret": 10, "SubEngine": 7}, "OBB": [
              {"Part": "Body", "Position": [0, 1, 0], "Size": [1.5, 1, 2.5], "DamageRate": 0.5},
              {"Part": "Turret", "Position": [0, 2.5, 0], "Size": [1, 0.5, 1], "DamageRate": 0, "Health": 50},
              {"Part": "Turret", "Position": [0, 3.2, 0], "Size": [0.2, 0.2, 1], "DamageRate": "2", "Health": 80},
              {"Part": "WheelLeft", "Position": [1.8, 0.5, 0], "Size": [0.3, 0.5, 2.5], "DamageRate": -1, "Health": 30},
              {"Part": "MainEngine", "Position": [0, 1, -2], "Size": [1, 0.5, 0.4], "Health": 40}]}""";

    /**
     * Kept so writeTank can replace the JSON after the server is running.
     */
    private Path world;

    @AfterEach
    void reset() {
        // The rate tables are static and outlive the server, so they are cleared after each test.
        ObbDamageBridge.clearAll();
    }

    /** A fresh world whose data pack holds the tank JSON, loaded at server start. */
    private ServerPlayer startWorld() throws IOException {
        TestGame.boot();
        ExampleHost.stopServer();
        world = Files.createTempDirectory("sbw-obb-");
        Files.createDirectories(world.resolve("datapacks/obb"));
        Files.writeString(world.resolve("datapacks/obb/pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"obb\"}}");
        // Written before startServer, so the server reads it during startup.
        writeTank(TANK_JSON);
        ExampleHost.startServer(world);
        return ExampleHost.login();
    }

    private void writeTank(String json) throws IOException {
        Path file = world.resolve("datapacks/obb/data/superbwarfare/sbw/vehicles/tank.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    private static GenericVehicleEntity spawn(EntityType<GenericVehicleEntity> type) {
        GenericVehicleEntity v = type.m_20615_(ExampleHost.server.m_129783_());
        // Created in and added to the level returned by m_129783_(), the same level the bullets
        // and reload use.
        ExampleHost.server.m_129783_().m_7967_(v);
        return v;
    }

    /** Gunfire of a bullet at the moment it reaches the tank at height y, flying along +z. */
    private static DamageSource bulletAt(ServerPlayer shooter, double y) {
        ProjectileEntity bullet = ModEntities.PROJECTILE.get().m_20615_(shooter.m_9236_());
        bullet.m_5602_(shooter);
        // Starts 5 blocks before the tank's origin on z, moving +z at 6 per tick, at the height
        // given by y.
        bullet.m_6034_(0, y, -5);
        bullet.m_20334_(0, 0, 6);
        return ModDamageTypes.gunFire(bullet, shooter);
    }

    @Test
    void vehicleDataFillsRatesAndPartHealthAtWorldStartAndReload() throws IOException {
        startWorld();
        // Boxes map in order to 0.5 and 0. The string "2", the negative -1 and the missing rate
        // each become 1.
        assertArrayEquals(new float[]{0.5f, 0f, 1f, 1f, 1f}, ObbDamageBridge.getRates(TANK));
        PartHealth ph = CustomData.VEHICLE_DATA.get(TANK).getPartHealth();
        // The last Turret box's Health of 80 replaces both the PartHealth value 10 and the earlier
        // box's 50. The left wheel takes 30 from its box, and the right wheel has no box, so it is
        // 0. SubEngine has no box, so its PartHealth value 7 stays.
        assertEquals(List.of(80f, 30f, 0f, 40f, 7f),
                List.of(ph.getTurret(), ph.getLeftWheel(), ph.getRightWheel(), ph.getMainEngine(), ph.getSubEngine()));
        // A spawned tank takes its turret maximum from the loaded part health.
        assertEquals(80f, spawn(ModEntities.TANK.get()).getTurretMaxHealth());

        // /reload after an edit: the non-box entry 7 is no OBB in the data, so the table is fitted to its 2 boxes.
        writeTank("{\"OBB\": [{\"DamageRate\": 3}, 7, {\"Part\": \"Turret\", \"Health\": 60}]}");
        MinecraftServer server = ExampleHost.server;
        // Runs a data reload through the server and joins it, so the assertions below see the
        // reloaded data.
        server.m_129891_().m_10506_();
        server.m_129861_(server.m_129891_().m_10523_()).join();
        // Two boxes remain: a numeric 3 is kept as given, unlike the string "2" earlier, and the
        // box with no rate gets 1.
        assertArrayEquals(new float[]{3f, 1f}, ObbDamageBridge.getRates(TANK));
        assertEquals(60f, CustomData.VEHICLE_DATA.get(TANK).getPartHealth().getTurret());
    }

    @Test
    void gunDamageIsScaledByTheRateOfTheHitBox() throws IOException {
        ServerPlayer player = startWorld();
        GenericVehicleEntity tank = spawn(ModEntities.TANK.get());
        // y 1 falls in the Body box (y 0..2), so 10 × 0.5 = 5. y 2.5 falls in the Turret box, so
        // 10 × 0 = 0.
        assertEquals(5f, ObbDamageBridge.apply(tank, bulletAt(player, 1), 10f));
        assertEquals(0f, ObbDamageBridge.apply(tank, bulletAt(player, 2.5), 10f));
        // hitscan gunfire: the shooter's eyes level with the body, looking along +z
        player.m_6034_(0, 1 - 1.62, -6);
        assertEquals(5f, ObbDamageBridge.apply(tank, ModDamageTypes.gunFire(player, player), 10f));
    }

    @Test
    void applyPassesOtherDamageAndUnfitTablesUnchanged() throws IOException {
        ServerPlayer player = startWorld();
        GenericVehicleEntity tank = spawn(ModEntities.TANK.get());
        player.m_6034_(0, 1 - 1.62, -6);
        // Explosion damage is not gunfire, so 10 passes unchanged.
        assertEquals(10f, ObbDamageBridge.apply(tank, ModDamageTypes.customExplosion(player, player), 10f));
        // The car has no rate table, so the full 10 applies.
        assertEquals(10f, ObbDamageBridge.apply(spawn(ModEntities.CAR.get()), bulletAt(player, 1), 10f));
        // A table of 2 rates for a tank with 5 boxes does not fit, so damage is left at 10.
        ObbDamageBridge.putRates(TANK, new float[]{0.5f, 0f});
        assertEquals(10f, ObbDamageBridge.apply(tank, bulletAt(player, 1), 10f));
        // One NaN or negative rate makes the whole table pass damage unchanged, even though the
        // hit body box has the bad value.
        ObbDamageBridge.putRates(TANK, new float[]{Float.NaN, 0f, 1f, 1f, 1f});
        assertEquals(10f, ObbDamageBridge.apply(tank, bulletAt(player, 1), 10f));
        ObbDamageBridge.putRates(TANK, new float[]{-2f, 0f, 1f, 1f, 1f});
        assertEquals(10f, ObbDamageBridge.apply(tank, bulletAt(player, 1), 10f));
    }

    /** The repair tool's use as the patched tool runs it: its ray marks the part, then the bridge heals it. */
    private static void useRepairTool(ServerPlayer player, GenericVehicleEntity tank) {
        // Steps run in order: the tool's own repair must succeed, then the player is marked as the
        // repair source, then the aimed part is healed.
        assertTrue(ModItems.REPAIR_TOOL.get().repairVehicle(player.m_9236_(), player));
        ObbPartHealthBridge.markRepairSource(player);
        ObbPartHealthBridge.repairHitPart(tank, RepairToolItem.REPAIR_AMOUNT);
    }

    @Test
    void repairToolHealsTheAimedPartUpToItsMaximum() throws IOException {
        ServerPlayer player = startWorld();
        GenericVehicleEntity tank = spawn(ModEntities.TANK.get());
        // The eyes end up at y 2.5, level with the Turret box.
        player.m_6034_(0, 2.5 - 1.62, -4);
        tank.setTurretHealth(10f);
        useRepairTool(player, tank);
        // Expected health: 10 + 0.5 + 0.0025 × 80 = 10.7.
        assertEquals(10f + 0.5f + 0.0025f * 80f, tank.getTurretHealth(), 1e-4f);
        // Without a new markRepairSource call, a second repairHitPart leaves the turret at 10.7.
        ObbPartHealthBridge.repairHitPart(tank, RepairToolItem.REPAIR_AMOUNT);
        assertEquals(10.7f, tank.getTurretHealth(), 1e-4f);
        tank.setTurretHealth(79.9f);
        // From 79.9 the same repair would pass 80, so health stops at the turret maximum of 80.
        useRepairTool(player, tank);
        assertEquals(80f, tank.getTurretHealth());
    }
}
