/*
 * Builds a fresh world for each test, with a data pack defining a tank and a car, then advances
 * game ticks with simulated held keys and checks how vehicles, explosions, the camera and
 * renderer, the combat game rule, the repair tool and projectile sounds behave. world() must run
 * first in every test, because it sets the shared fields: the player, the server level, the
 * client, the ridden tank and a second tank 20 blocks ahead. Tests that change global state
 * (client features, held keys, block resistances) undo it in finally blocks so a failing assertion
 * does not leak that state into later tests.
 */
package LOL_141.sbw_addition.coremod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LOL_141.sbw_addition.TestGame;
import LOL_141.sbw_addition.client.ClientFeatures;
import LOL_141.sbw_addition.init.ModGameRules;

import com.atsuishio.superbwarfare.client.renderer.entity.VehicleRenderer;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.GenericVehicleEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.event.ClientEventHandler;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModItems;
import com.atsuishio.superbwarfare.init.ModSounds;
import com.atsuishio.superbwarfare.item.RepairToolItem;
import com.atsuishio.superbwarfare.tools.CustomExplosion;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.lwjgl.glfw.GLFW;

/** The coremod bridges at their sites in Superb Warfare, run through the JS transformers (see CoremodEngine). */
@ExtendWith(CoremodEngine.class)
class SbwBridgesTest {

    /**
     * Several values are used by the assertions. MaxPower 0.4 is the full drive power. Cannon
     * Damage 30 times the Body DamageRate 0.5 gives the expected 15 damage. The Turret box Health
     * 80 is what repairs restore. TurretTurnSpeed 4 sets the turret step. Although UpStep is 2.0,
     * the step height test expects 1.0 for this vehicle.
     */
    private static final String TANK = """
            {"MaxHealth": 200, "UpStep": 2.0, "RepairCooldown": 20, "TurretTurnSpeed": 4, "TurretPos": [0, 1.5, 0], "BarrelPos": [0, 0.3, 1],
             "EngineType": "Track", "EngineInfo": {"MaxPower": 0.4, "Increment": 0.05, "Decrement": 0.002},
             "PartHealth": {"Turret": 50, "LeftWheel": 40, "RightWheel": 40, "MainEngine": 60},
             "Seats": [{"Position": [0, 1, 0], "Weapons": ["Cannon"], "CameraPos": {"Transform": "Turret", "Position": [0, 1, -2], "ZoomPosition": [0, 0.5, 1]}}],
             "OBB": [{"Position": [0, 1, 0], "Size": [1.5, 1, 2.5], "Part": "Body", "DamageRate": 0.5},
                     {"Position": [0, 0.5, 0], "Size": [0.8, 0.5, 0.8], "Transform": "Turret", "Rotation": "Turret", "Part": "Turret", "Health": 80},
                     {"Position": [0, 1, 0], "Size": [1.6, 1.1, 2.6], "Part": "Collision"}],
             "Weapons": {"Cannon": {"Damage": 30, "Velocity": 4, "Gravity": 0, "ShootPos": {"Transform": "Barrel", "Positions": [[0, 0, 3]]}}}}""";
    /**
     * It has no OBB entries, unlike the tank. With the same UpStep 2.0, the step height test
     * expects 1.5 for it. MainEngine health 30 lets the dead-engine test zero its engine.
     */
    private static final String CAR = """
            {"EngineType": "Wheel", "UpStep": 2.0, "PartHealth": {"MainEngine": 30}, "Seats": [{"Position": [0, 1, 0]}], "EngineInfo": {"MaxPower": 0.5}}""";

    private ServerPlayer sp;
    private ServerLevel level;
    private Minecraft mc;
    /**
     * tank is the server-side entity the player rides at the origin, and target is the other tank
     * at z 20, straight along +z.
     */
    private VehicleEntity tank, target;

    /** A fresh world whose data pack holds the tank, the car and the extra files; the player drives a tank, another stands 20 ahead. */
    private void world(String... files) throws Exception {
        sp = TestGame.newWorld();
        mc = Minecraft.m_91087_();
        level = ExampleHost.server.m_129783_();
        Path pack = ExampleHost.server.m_129843_(LevelResource.f_78180_).resolve("t");
        List<String> all = new ArrayList<>(List.of("pack.mcmeta", "{\"pack\": {\"pack_format\": 15, \"description\": \"t\"}}",
                "data/superbwarfare/sbw/vehicles/tank.json", TANK, "data/superbwarfare/sbw/vehicles/car.json", CAR));
        // The extra files continue the same path/content pairing, so an odd number of arguments
        // makes all.get(i + 1) throw on the last path.
        all.addAll(List.of(files));
        for (int i = 0; i < all.size(); i += 2) {
            Files.createDirectories(pack.resolve(all.get(i)).getParent());
            Files.writeString(pack.resolve(all.get(i)), all.get(i + 1));
        }
        // Resources reload only after every file is written, so the vehicle JSON is read from the
        // new pack.
        ExampleHost.server.loadResources();
        tank = spawn(ModEntities.TANK, 0, 0);
        target = spawn(ModEntities.TANK, 0, 20);
        ride(tank);
        ExampleHost.tick(1);
    }

    private VehicleEntity spawn(Supplier<EntityType<GenericVehicleEntity>> type, double x, double z) {
        VehicleEntity v = type.get().m_20615_(level);
        v.m_6034_(x, 64, z);
        level.m_7967_(v);
        return v;
    }

    /**
     * Mounts the server player on the server entity and the client player on the client copy,
     * found by the same entity id. It returns that client copy, which the camera and render checks
     * need.
     */
    private VehicleEntity ride(VehicleEntity v) {
        sp.m_20329_(v);
        mc.f_91074_.m_20329_(mc.f_91073_.m_6815_(v.m_19879_()));
        return (VehicleEntity) mc.f_91073_.m_6815_(v.m_19879_());
    }

    private static void hold(int ticks, Integer... keys) {
        // The finally block clears every held key, not just the ones added here, so no key stays
        // pressed after a failing tick.
        InputConstants.HELD_KEYS.addAll(List.of(keys));
        try {
            ExampleHost.tick(ticks);
        } finally {
            InputConstants.HELD_KEYS.clear();
        }
    }

    private void combatRules(boolean on) {
        ExampleHost.server.m_129900_().m_46170_(ModGameRules.RULE_VEHICLE_COMBAT).m_46246_(on, ExampleHost.server);
    }

    private boolean played(SoundEvent sound) {
        // Matches by identity against the level's record of played sounds.
        return level.playedSounds.stream().anyMatch(s -> s.sound() == sound);
    }

    @Test
    void quickDriveBrakesBeforeReversingForAtMost30Ticks() throws Exception {
        world();
        ClientFeatures.set("quickDrive", true);
        try {
            hold(20, GLFW.GLFW_KEY_W);
            List<Short> sent = new ArrayList<>();
            // Collects the key bits sent on each of 31 ticks of holding S after 20 ticks of
            // forward drive.
            for (int i = 0; i < 31; i++) {
                hold(1, GLFW.GLFW_KEY_S);
                sent.add(ClientEventHandler.lastSentKeys);
            }
            // The first 30 ticks must all send 0x10 and nothing else. Only the 31st tick may
            // switch to 0x08.
            assertEquals(List.of((short) 0x10), sent.subList(0, 30).stream().distinct().toList());
            assertEquals((short) 0x08, sent.get(30));
            ClientFeatures.set("quickDrive", false);
            hold(1, GLFW.GLFW_KEY_S);
            // With quickDrive off, S sends 0x08 on the first tick even though the tank still has
            // forward power.
            assertTrue(tank.getPower() > 0F);
            assertEquals((short) 0x08, ClientEventHandler.lastSentKeys);
        } finally {
            ClientFeatures.set("quickDrive", false);
        }
    }

    @Test
    void slowDriveHalvesMaxPowerWhileShiftIsHeld() throws Exception {
        world();
        // Holding Shift caps power at half of MaxPower, 0.4 / 2 = 0.2. Releasing it lets power
        // climb back to the full 0.4.
        hold(20, GLFW.GLFW_KEY_W, GLFW.GLFW_KEY_LEFT_SHIFT);
        assertEquals(0.2F, tank.getPower(), 1e-6);
        hold(20, GLFW.GLFW_KEY_W);
        assertEquals(0.4F, tank.getPower(), 1e-6);
    }

    @Test
    void stepHeightIsCappedByTheCollisionBox() throws Exception {
        world();
        assertEquals(1.0F, tank.getStepHeight());
        assertEquals(1.5F, spawn(ModEntities.CAR, -30, 0).getStepHeight());
    }

    @Test
    void explosionProofBlocksWithstandSbwExplosions() throws Exception {
        world();
        // The explosion centre x 51.5 lies halfway between the two blocks, whose centres are at
        // 50.5 and 52.5. Both sit 1 block away, so only the resistance differs: 1200 survives and
        // 1199.9 is destroyed.
        BlockPos proof = new BlockPos(50, 64, 5), weaker = new BlockPos(52, 64, 5);
        CustomExplosion.BLOCK_RESISTANCE.put(Blocks.f_50080_, 1200F);
        CustomExplosion.BLOCK_RESISTANCE.put(Blocks.f_50069_, 1199.9F);
        try {
            level.m_46597_(proof, Blocks.f_50080_.m_49966_());
            level.m_46597_(weaker, Blocks.f_50069_.m_49966_());
            new CustomExplosion(level, null, null, 51.5, 64.5, 5.5, 6, 10).explode();
            assertEquals(Blocks.f_50080_, level.m_8055_(proof).m_60734_());
            assertTrue(level.m_8055_(weaker).m_60795_());
        } finally {
            // Clearing the map resets every block resistance to its default for later tests.
            CustomExplosion.BLOCK_RESISTANCE.clear();
        }
    }

    @Test
    void simplifiedGunSightPutsTheCameraAtTheMuzzleAndHidesTheOwnVehicle() throws Exception {
        world();
        VehicleEntity clientTank = ride(tank);
        @SuppressWarnings("unchecked")
        VehicleRenderer<VehicleEntity> renderer = (VehicleRenderer<VehicleEntity>) mc.m_91290_().m_114382_(clientTank);
        ClientFeatures.set("simplifiedGunSight", true);
        // Holds this key binding down for the gun sight check and releases it in the finally
        // block.
        mc.f_91066_.f_92095_.down = true;
        try {
            ExampleHost.tick(1);
            Vec3 muzzle = clientTank.getShootPos(mc.f_91074_, 1F);
            assertEquals(muzzle, ClientEventHandler.getCameraPosition(1F));
            // The renderer accumulates entries across calls. An empty list here means the player's
            // own vehicle was skipped while the sight is active.
            renderer.m_7392_(clientTank, 0, 1, new PoseStack(), null, 0);
            assertEquals(0, renderer.rendered.size());

            // With this game rule off, the next tick must move the camera away from the muzzle,
            // and the same render call must draw one entry.
            ExampleHost.server.m_129900_().m_46170_(ModGameRules.RULE_SIGHT_ALLOWED).m_46246_(false, ExampleHost.server);
            ExampleHost.tick(1);
            assertNotEquals(muzzle, ClientEventHandler.getCameraPosition(1F));
            renderer.m_7392_(clientTank, 0, 1, new PoseStack(), null, 0);
            assertEquals(1, renderer.rendered.size());
        } finally {
            mc.f_91066_.f_92095_.down = false;
            ClientFeatures.set("simplifiedGunSight", false);
        }
    }

    @Test
    void combatRulesStopPassiveRegenerationAndSlowTheDamagedTurret() throws Exception {
        world();
        combatRules(true);
        // With combat rules on, health 100 and turret health 10 must stay unchanged over 5 ticks,
        // so no passive regeneration happens.
        target.setHealth(100);
        target.setTurretHealth(10);
        ExampleHost.tick(5);
        assertEquals(100F, target.getHealth());
        assertEquals(10F, target.getTurretHealth());

        tank.setTurretHealth(0);
        float yaw = tank.getTurretYRot();
        tank.adjustTurretAngle(new Vec3(1, 0, 0));
        // A dead turret turns at TurretTurnSpeed 4 scaled by 0.05, that is 0.2 per call.
        assertEquals(4 * 0.05F, Math.abs(tank.getTurretYRot() - yaw), 1e-5);

        combatRules(false);
        // Turning combat rules off lets a single tick raise both values again.
        ExampleHost.tick(1);
        assertTrue(target.getHealth() > 100F && target.getTurretHealth() > 10F);
    }

    @Test
    void combatRulesLockAWheelVehicleWithADeadEngine() throws Exception {
        world();
        combatRules(true);
        VehicleEntity car = spawn(ModEntities.CAR, -30, 0);
        ride(car);
        car.setMainEngineHealth(0);
        hold(10, GLFW.GLFW_KEY_W);
        assertEquals(0F, car.getPower());
        // The car starts at z 0, so an exact 0.0 after 10 ticks of W means it never moved.
        assertEquals(0.0, car.m_20189_());
    }

    @Test
    void combatRulesLockATankWithADeadEngineOrBothTracksDead() throws Exception {
        world();
        combatRules(true);
        tank.setMainEngineHealth(0);
        hold(10, GLFW.GLFW_KEY_W);
        assertEquals(0F, tank.getPower());
        assertEquals(0.0, tank.m_20189_());

        // Restores the engine to its full 60 so that only the two dead tracks cause the second
        // lock.
        tank.setMainEngineHealth(60);
        tank.setLeftWheelHealth(0);
        tank.setRightWheelHealth(0);
        hold(10, GLFW.GLFW_KEY_W);
        assertEquals(0F, tank.getPower());
        assertEquals(0.0, tank.m_20189_());
    }

    @Test
    void combatRulesSteerAOneTrackTankToItsDeadSideAndCapItsPower() throws Exception {
        world();
        combatRules(true);
        tank.setLeftWheelHealth(0);
        hold(20, GLFW.GLFW_KEY_W);
        // With one track dead, power settles at 0.25 instead of MaxPower 0.4. The yaw turns
        // negative, toward the dead left side, the left track stays at 0 and the right track runs.
        assertEquals(0.25F, tank.getPower(), 1e-6);
        assertTrue(tank.m_146908_() < 0F);
        assertEquals(0F, tank.getLeftTrack());
        assertTrue(tank.getRightTrack() > 0F);
    }

    @Test
    void repairToolRulesAndObbPartRepair() throws Exception {
        world();
        sp.m_8127_();
        // The player is placed at z 15, 5 blocks short of the target at z 20, for the repair tool.
        sp.m_6034_(0, 64.5, 15);
        RepairToolItem tool = ModItems.REPAIR_TOOL.get();
        combatRules(true);
        target.setHealth(20);
        target.setTurretHealth(0);
        assertTrue(tool.repairVehicle(level, sp));
        // Under combat rules the first repair restores the dead turret to its box Health of 80 and
        // raises health from 20 to 30. A second repair leaves health at 30.
        assertEquals(80F, target.getTurretHealth());
        assertEquals(30F, target.getHealth(), 1e-4);
        tool.repairVehicle(level, sp);
        assertEquals(30F, target.getHealth(), 1e-4);

        combatRules(false);
        target.setTurretHealth(10);
        tool.repairVehicle(level, sp);
        assertEquals(40F, target.getHealth(), 1e-4);
        // Without combat rules, a repair adds 10 health (30 to 40) and raises the turret by 0.5 +
        // 0.0025 × 80. From 10 that gives 10 + 0.5 + 0.2 = 10.7.
        assertEquals(10F + 0.5F + 0.0025F * 80, target.getTurretHealth(), 1e-5);
    }

    @Test
    void obbDamageRateScalesGunDamageByTheHitBox() throws Exception {
        world();
        tank.vehicleShoot(sp);
        // The cannon fires at 4 blocks a tick with no gravity. In 10 ticks it covers 40 blocks,
        // enough to reach the target 20 ahead, which should then have 200 − 15 = 185 health.
        ExampleHost.tick(10);
        assertEquals(200F - 30 * 0.5F, target.getHealth());
        assertTrue(played(ModSounds.INDICATION_VEHICLE));
    }

    @Test
    void projectileSoundsTickAndSuppressSbwHitSounds() throws Exception {
        world("data/t/projectile_sounds/mute.json", """
                {"priority": 10, "flight": {"whizz": [{"sound": "sbw_addition:projectile.whizz.near", "threshold": 3.0}]},
                 "hit": {"block": {"mode": "mute"}, "entity": {"mode": "mute"}}}""");
        sp.m_8127_();
        sp.m_6034_(30, 64, 0);
        // This block lies in the first projectile's path, since x 28.5 and y 65.6 fall inside it.
        // At 2 blocks a tick from z −10 it reaches z 10 after 10 of the 12 ticks, passing within
        // the 3.0 whizz threshold of the player at x 30.
        level.m_46597_(new BlockPos(28, 65, 10), Blocks.f_50069_.m_49966_());
        level.m_46597_(new BlockPos(40, 64, 0), Blocks.f_50069_.m_49966_());
        launch(ModEntities.PROJECTILE.get().m_20615_(level), new Vec3(28.5, 65.6, -10), new Vec3(0, 0, 2));
        // Falls straight down onto the block at (40, 64, 0) to cause a block hit.
        launch(ModEntities.CANNON_SHELL.get().m_20615_(level), new Vec3(40.5, 68, 0.5), new Vec3(0, -1, 0));
        // Flies along +z from z 15 into the target tank at z 20.
        launch(ModEntities.PROJECTILE.get().m_20615_(level), new Vec3(0, 65, 15), new Vec3(0, 0, 2));
        // Flies along −z from z 8 into the player at z 0.
        launch(ModEntities.PROJECTILE.get().m_20615_(level), new Vec3(30, 65, 8), new Vec3(0, 0, -2));
        ExampleHost.tick(12);

        assertTrue(sp.f_8906_.sent.stream().anyMatch(p -> p instanceof ClientboundSoundPacket s
                && s.getSound().m_203334_().m_11660_().toString().equals("sbw_addition:projectile.whizz.near")));
        assertTrue(target.getHealth() < 200F && sp.m_21223_() < sp.m_21233_());
        // Both hit kinds are set to mute, so neither hit sound may be played, although both
        // entities still take damage.
        assertFalse(played(ModSounds.HIT));
        assertFalse(played(ModSounds.INDICATION_VEHICLE));
    }

    @Test
    void aFastProjectileGetsTheWhizzTierOfItsClosestPassThroughThePatchedTick() throws Exception {
        world("data/t/projectile_sounds/rifle.json", """
                {"priority": 10, "flight": {"whizz": [{"sound": "sbw_addition:projectile.whizz.far", "threshold": 8.0},
                 {"sound": "sbw_addition:projectile.whizz.mid", "threshold": 4.0}, {"sound": "sbw_addition:projectile.whizz.near", "threshold": 1.5}]}}""");
        sp.m_8127_();
        sp.m_6034_(30, 64, 0);
        Vec3 eye = sp.m_146892_();
        // At whole ticks the projectile sits at z offsets −45 + 8k: −5 after 5 ticks and +3 after
        // 6. The nearest of these is √(1 + 9) ≈ 3.16 away, which falls in the 4.0 tier. Only the
        // closest point along the path, 1.0 off, falls in the 1.5 near tier.
        launch(ModEntities.PROJECTILE.get().m_20615_(level), eye.m_82520_(1, 0, -45), new Vec3(0, 0, 8)); // 8 a tick, passes 1.0 off
        // Clears packets sent before the flight, so the list below holds only the sounds from
        // these 8 ticks.
        sp.f_8906_.sent.clear();
        ExampleHost.tick(8);
        // List equality requires exactly one sound packet, the near tier, with no far or mid whizz
        // before it.
        assertEquals(List.of("sbw_addition:projectile.whizz.near"), sp.f_8906_.sent.stream().filter(p -> p instanceof ClientboundSoundPacket)
                .map(p -> ((ClientboundSoundPacket) p).getSound().m_203334_().m_11660_().toString()).toList());
    }

    private void launch(ProjectileEntity p, Vec3 at, Vec3 motion) {
        // Gravity 0 keeps the flight a straight line, so the positions in the tests can be traced
        // by adding the motion once per tick.
        p.setGravity(0);
        p.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
        p.m_146867_();
        p.m_20334_(motion.f_82479_, motion.f_82480_, motion.f_82481_);
        level.m_7967_(p);
    }
}
