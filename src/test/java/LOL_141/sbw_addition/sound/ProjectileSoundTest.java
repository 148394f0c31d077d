/*
 * Exercises the projectile-sound feature end to end against a test server. Each test builds a
 * fresh world with world(), writes JSON rule or material files into a world datapack with pack(),
 * applies them with reload(), then spawns projectiles with shoot() and ticks them with fly().
 * Results come back three ways: heard() drains the sound packets sent to a player, the
 * sbw*SoundPlays helpers compare the level's playedSounds count around a bridge call, and logs()
 * captures log lines. The order pack, reload, shoot, fly, heard matters, because rules are only
 * read on reload and heard() clears what it returns. The tests that change entity-type tags, the
 * config file, the client toggle or the check flag put them back in finally blocks.
 */
package LOL_141.sbw_addition.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LOL_141.sbw_addition.TestGame;
import LOL_141.sbw_addition.client.ClientFeatures;
import LOL_141.sbw_addition.coremod.ProjectileSoundBridge;
import LOL_141.sbw_addition.sound.ProjectileSoundTarget.Ctx;

import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.GenericVehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.atsuishio.superbwarfare.init.ModSounds;
import com.mojang.authlib.GameProfile;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import example.ExampleHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.loading.FMLPaths;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.Test;

/** Projectile sounds: data-pack rules and materials, flight and hit sounds, SBW hit sounds through the bridge, the client side. */
class ProjectileSoundTest {
    /**
     * Prefix that heard() strips from sound ids, and that tests prepend when naming the mod's own
     * sounds inside rule JSON.
     */
    private static final String S = "sbw_addition:projectile.";
    /**
     * Listener shared by most assertions; world() replaces it, so each test starts with a new one.
     */
    private ServerPlayer dev;
    private ServerLevel level;

    /**
     * Must run first in every test: it sets dev and level, which shoot(), the wall setup and
     * heard(dev) all rely on.
     */
    private void world() {
        dev = TestGame.newWorld();
        level = ExampleHost.server.m_129783_();
        dev.m_7678_(0, 64, -12, 0, 0); // beyond the default whizz (10), within hearing (32)
    }

    private ServerPlayer player(String name, double x, double z) {
        // The UUID is derived from the name bytes, so two calls with the same name give the same
        // id; the tests use distinct names such as "Target add" and "Target mute" for that reason.
        ServerPlayer p = ExampleHost.server.addPlayer(new GameProfile(UUID.nameUUIDFromBytes(name.getBytes()), name));
        p.m_7678_(x, 64, z, 0, 0);
        return p;
    }

    /** Writes (or adds to) a world datapack: pairs of "ns/dir/file.json", json under data/. */
    private void pack(String... files) throws Exception {
        // All files go under one pack folder named test, so a later call with the same path
        // overwrites the earlier file; the mode and kill loops rely on this to swap one rule per
        // pass.
        Path root = ExampleHost.server.m_129843_(LevelResource.f_78180_).resolve("test");
        Files.createDirectories(root);
        Files.writeString(root.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"t\"}}");
        // Arguments are read as path/content pairs; an odd count makes files[i + 1] fail with an
        // index error on the last path.
        for (int i = 0; i < files.length; i += 2) {
            Path f = root.resolve("data/" + files[i]);
            Files.createDirectories(f.getParent());
            Files.writeString(f, files[i + 1]);
        }
    }

    /** What /reload does: rescan the pack folders, select every pack, reload the server's data. */
    private void reload() {
        ExampleHost.server.m_129891_().m_10506_();
        // join() blocks until the reload finishes, so the rule and material counts asserted right
        // after already reflect the new files.
        ExampleHost.server.m_129861_(ExampleHost.server.m_129891_().m_10514_()).join();
    }

    /** The sound ids sent to the player since the last call ("sbw_addition:projectile." cut off). */
    private static List<String> heard(ServerPlayer p) {
        List<String> out = new ArrayList<>();
        // Reads every packet queued for this player and keeps only sound packets, so other traffic
        // does not disturb the comparison lists.
        for (Packet<?> pk : p.f_8906_.sent)
            if (pk instanceof ClientboundSoundPacket s) out.add(s.getSound().m_203334_().m_11660_().toString().replace(S, ""));
        // Clearing makes each call return only what arrived since the previous one, which is why a
        // test may call heard(dev) several times in sequence.
        p.f_8906_.sent.clear();
        return out;
    }

    private ProjectileEntity shoot(EntityType<? extends ProjectileEntity> type, double x, double y, double z, double vx) {
        ProjectileEntity p = type.m_20615_(level);
        p.m_7678_(x, y, z, 0, 0);
        // Velocity is along x only and gravity is zeroed, so the projectile keeps its y and z;
        // e.g. from x=0 at speed 1 it reaches the wall at x=5 within about five ticks.
        p.m_20334_(vx, 0, 0);
        p.setGravity(0);
        level.m_7967_(p);
        return p;
    }

    /** Server ticks; the patched SBW tick ends with the bridge, after the projectile moved. */
    private static void fly(ProjectileEntity p, int ticks) {
        // The loop ends early once the projectile's check turns true, as after a hit, so the
        // bridge is not called again for a finished projectile.
        for (int i = 0; i < ticks && !p.m_213877_(); i++) {
            ExampleHost.tick(1);
            // Called after the server tick so the bridge sees the position the projectile moved to
            // in that tick.
            ProjectileSoundBridge.tickProjectile(p);
        }
    }

    /** Whether SBW's own block hit sound, routed through the bridge as the patched code does, reaches the level. */
    private boolean sbwBlockSoundPlays(ProjectileEntity p, BlockPos pos) {
        // Compares the size of the level's playedSounds before and after, so the answer depends
        // only on this one bridge call, not on sounds played earlier.
        int before = level.playedSounds.size();
        ProjectileSoundBridge.playBlockHitSoundAtPos(level, null, pos, ModSounds.HIT, SoundSource.BLOCKS, 1F, 1F, p);
        return level.playedSounds.size() > before;
    }

    private boolean sbwEntitySoundPlays(ProjectileEntity p, boolean vehicle) {
        int before = level.playedSounds.size();
        // Both branches pass the origin position and no player; the vehicle call uses SBW's
        // vehicle indication sound, the other its plain hit sound.
        if (vehicle) ProjectileSoundBridge.playVehicleHitSoundAtPos(level, null, BlockPos.f_121853_, ModSounds.INDICATION_VEHICLE, SoundSource.PLAYERS, 1F, 1F, p);
        else ProjectileSoundBridge.playEntityHitSoundAtPos(level, null, BlockPos.f_121853_, ModSounds.HIT, SoundSource.PLAYERS, 1F, 1F, p);
        return level.playedSounds.size() > before;
    }

    /** Log lines (logger level raised to INFO for the named loggers) written while the action runs. */
    private static List<String> logs(Runnable action, String... infoLoggers) {
        List<String> lines = new ArrayList<>();
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        AbstractAppender app = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            // Each captured line is "LEVEL logger message", so callers can match with startsWith
            // on the level and contains on the logger or resource id.
            @Override public void append(LogEvent e) { lines.add(e.getLevel() + " " + e.getLoggerName() + " " + e.getMessage().getFormattedMessage()); }
        };
        app.start();
        List<Level> old = new ArrayList<>();
        // Old levels are stored in the same order as the names, so the finally block can restore
        // them by index.
        for (String n : infoLoggers) { old.add(LogManager.getLogger(n).getLevel()); Configurator.setLevel(n, Level.INFO); }
        ctx.getConfiguration().getRootLogger().addAppender(app, Level.ALL, null);
        // Without updateLoggers the appender added to the configuration would not reach the live
        // loggers.
        ctx.updateLoggers();
        try {
            action.run();
        } finally {
            ctx.getConfiguration().getRootLogger().removeAppender("capture");
            for (int i = 0; i < infoLoggers.length; i++) Configurator.setLevel(infoLoggers[i], old.get(i));
            ctx.updateLoggers();
        }
        return lines;
    }

    /**
     * Checks loading at three points: the defaults after world creation, a pack read on a server
     * restart, and two more files applied by reload. The material file sits under sub/, yet its
     * name is "armor", taken from the file name.
     */
    @Test
    void rulesAndMaterialsLoadOnWorldLoadAndReload() throws Exception {
        world();
        assertEquals(1, ProjectileSoundRules.count(), "the mod's default rule");
        // List.copyOf keeps the key order, so this checks both the five built-in materials and
        // their order.
        assertEquals(List.of("metal", "stone", "wood", "sand", "ice"), List.copyOf(ProjectileSoundMaterials.materials().keySet()));
        pack("test/projectile_sounds/a.json", "{\"priority\": 3}");
        Path worldDir = ExampleHost.server.m_129843_(LevelResource.f_78182_);
        // Stopping and restarting the server on the same world folder shows the datapack is read
        // at world load, not only on reload.
        ExampleHost.stopServer();
        ExampleHost.startServer(worldDir);
        ExampleHost.login();
        assertEquals(2, ProjectileSoundRules.count(), "world load reads the world's datapack");

        pack("test/projectile_materials/sub/armor.json", "{\"blocks\": [\"minecraft:f_50069_\"], \"sound\": \"test:armor\", \"priority\": 20}",
                "test/projectile_sounds/b.json", "{\"target\": {\"entities\": [\"superbwarfare:projectile\"]}}");
        reload();
        assertEquals(3, ProjectileSoundRules.count(), "/reload");
        assertEquals("armor", ProjectileSoundMaterials.materialOf(Blocks.f_50069_.m_49966_()));
        assertEquals(new ResourceLocation("test", "armor"), ProjectileSoundMaterials.entryFor("armor").sound);
    }

    /**
     * One unreadable JSON file and one that is an array rather than an object are each skipped,
     * while the good file in the same folder still loads, giving a count of 2.
     */
    @Test
    void aBrokenRuleFileIsDroppedAloneWithALogLine() throws Exception {
        world();
        pack("test/projectile_sounds/good.json", "{\"priority\": 1}",
                "test/projectile_sounds/broken.json", "{\"priority\": 1, \"hit\": {",
                "test/projectile_sounds/list.json", "[\"not\", \"an object\"]");
        List<String> lines = logs(this::reload);
        assertEquals(2, ProjectileSoundRules.count(), "default + good");
        // A parse failure is logged as ERROR and a wrong top-level shape as WARN, each naming the
        // file's resource id.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("ERROR") && l.contains("test:broken")), lines::toString);
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("WARN") && l.contains("test:list")), lines::toString);
    }

    /**
     * With dev at z=1, Mid at z=4 and Away at z=100, a projectile along z=0 at eye height passes
     * closest at 1, 4 and 100 blocks: tiers near (<=2), mid (<=5) and none (>10).
     */
    @Test
    void flightSendsWhizzTiersOncePerTierAndTheLoopEveryInterval() throws Exception {
        world();
        dev.m_7678_(0, 64, 1, 0, 0);
        ServerPlayer mid = player("Mid", 0, 4), away = player("Away", 0, 100);
        // default rule: whizz near <= 2, mid <= 5, far <= 10; eye height 65.53
        fly(shoot(ModEntities.PROJECTILE.get(), -30, 65.53, 0, 3), 25);
        // Although the projectile is within range for several ticks, each player receives a single
        // whizz, chosen from the tier of the closest approach.
        assertEquals(List.of("whizz.near"), heard(dev), "one pass: the tier of its closest approach");
        assertEquals(List.of("whizz.mid"), heard(mid));
        assertEquals(List.of(), heard(away));

        pack("test/projectile_sounds/shell.json", "{\"target\": {\"entities\": [\"superbwarfare:cannon_shell\"]},"
                + "\"flight\": {\"loop\": {\"sound\": \"" + S + "whizz.cannon_shell\", \"interval\": 4}}}");
        reload();
        // The cannon shell moves 0.5 per tick from x=-5, so it stays within the 32-block hearing
        // range of dev for all 10 ticks.
        fly(shoot(ModEntities.CANNON_SHELL.get(), -5, 80, 0, 0.5), 10);
        // An interval of 4 over 10 ticks sends the loop sound at ticks 0, 4 and 8, three times.
        assertEquals(List.of("whizz.cannon_shell", "whizz.cannon_shell", "whizz.cannon_shell"), heard(dev), "ticks 0, 4, 8");
        assertEquals(List.of(), heard(away), "beyond 32 blocks");
    }

    /**
     * Covers block hits (material from the block), entity hits with and without a kill, and
     * vehicle hits, all with one rule that adds sounds in the entity, vehicle and kill slots.
     */
    @Test
    void hitsPlayBlockMaterialEntityVehicleAndKillSounds() throws Exception {
        world();
        pack("test/projectile_sounds/hits.json", "{\"target\": {\"entities\": [\"superbwarfare:projectile\"]}, \"hit\": {"
                + "\"entity\": {\"mode\": \"add\", \"sound\": \"" + S + "hit.wood\"},"
                + "\"vehicle\": {\"mode\": \"add\", \"sound\": {\"sound\": \"" + S + "hit.wood\", \"range\": 48}},"
                + "\"kill\": {\"mode\": \"add\", \"sound\": \"" + S + "hit.small_cannon_shell\"}}}");
        reload();
        BlockPos wall = new BlockPos(5, 65, 0);
        level.m_46597_(wall, Blocks.f_50069_.m_49966_());
        fly(shoot(ModEntities.PROJECTILE.get(), 0, 65.5, 0.5, 1), 10);
        level.m_46597_(wall, Blocks.f_50075_.m_49966_());
        fly(shoot(ModEntities.PROJECTILE.get(), 0, 65.5, 0.5, 1), 10);
        // The first wall block resolves to the stone material and the second to metal, so the two
        // hits play hit.stone then hit.metal.
        assertEquals(List.of("hit.stone", "hit.metal"), heard(dev));
        level.m_46597_(wall, Blocks.f_50016_.m_49966_());

        ServerPlayer target = player("Target", 4, 0);
        fly(shoot(ModEntities.PROJECTILE.get(), 0, 65, 0, 1), 10);
        // Extra ticks let any delayed kill sound arrive before asserting that none did.
        ExampleHost.tick(6);
        assertEquals(List.of("hit.wood"), heard(dev), "the target lives: no kill sound");
        ProjectileEntity lethal = shoot(ModEntities.PROJECTILE.get(), 0, 65, 0, 1);
        // Damage 100 makes this hit lethal, so the kill slot fires in addition to the entity slot.
        lethal.setDamage(100);
        fly(lethal, 10);
        assertFalse(target.m_6084_());
        assertEquals(List.of("hit.wood", "hit.small_cannon_shell"), heard(dev));
        target.m_146870_();

        GenericVehicleEntity tank = ModEntities.TANK.get().m_20615_(level);
        tank.m_7678_(6, 64, 0, 0, 0);
        level.m_7967_(tank);
        fly(shoot(ModEntities.PROJECTILE.get(), 0, 65, 0, 1), 10);
        // The same sound as the entity slot, with the vehicle slot's own range (16 is the default).
        assertEquals(List.of(48F), dev.f_8906_.sent.stream().filter(ClientboundSoundPacket.class::isInstance)
                .map(pk -> ((ClientboundSoundPacket) pk).getSound().m_203334_().m_215668_(1F)).toList());
        assertEquals(List.of("hit.wood"), heard(dev));
    }

    /**
     * Two projectiles hit the same target one tick apart and only the second kills; add mode must
     * play the kill sound exactly once, mute mode never.
     */
    @Test
    void aKillPlaysOneKillSoundAfterTwoHitsAndNoneInMuteMode() throws Exception {
        world();
        // Each pass overwrites kill.json and spawns a new target, so the second pass tests mute
        // without the first rule remaining.
        for (String mode : List.of("add", "mute")) {
            pack("test/projectile_sounds/kill.json", "{\"target\": {\"entities\": [\"superbwarfare:projectile\"]},"
                    + "\"hit\": {\"kill\": {\"mode\": \"" + mode + "\", \"sound\": \"" + S + "hit.small_cannon_shell\"}}}");
            reload();
            ServerPlayer target = player("Target " + mode, 4, 0);
            shoot(ModEntities.PROJECTILE.get(), 0, 65, 0, 1);
            ProjectileEntity lethal = shoot(ModEntities.PROJECTILE.get(), -1, 65, 0, 1); // hits one tick later
            lethal.setDamage(100);
            fly(lethal, 10);
            ExampleHost.tick(6);
            assertFalse(target.m_6084_());
            // Only the kill sound appears, so the default rule's entity slot adds none of the
            // mod's sounds to either hit.
            assertEquals(mode.equals("add") ? List.of("hit.small_cannon_shell") : List.of(), heard(dev), mode);
        }
    }

    /**
     * For each slot mode the table gives: our block sound, whether SBW's block sound still plays,
     * and whether SBW's entity and vehicle sounds play when the entity slot has a mode but no
     * sound.
     */
    @Test
    void slotModesDecideOurSoundAndSbwsOwn() throws Exception {
        world();
        BlockPos wall = new BlockPos(5, 65, 0);
        level.m_46597_(wall, Blocks.f_50069_.m_49966_());
        // mode -> our block hit sound, SBW's block sound plays, SBW's entity/vehicle sound plays (slot without sound)
        Object[][] cases = {
                {"off", List.of(), true, true},
                {"add", List.of("hit.wood"), true, true},
                {"material", List.of("hit.stone"), false, true},
                {"replace", List.of("hit.wood"), false, true},
                {"mute", List.of(), false, false}};
        for (Object[] c : cases) {
            // Only add and replace carry a sound; material takes its sound from the block
            // material, giving hit.stone, and off or mute give none.
            String sound = c[0].equals("add") || c[0].equals("replace") ? ", \"sound\": \"" + S + "hit.wood\"" : "";
            pack("test/projectile_sounds/mode.json", "{\"target\": {\"entities\": [\"superbwarfare:projectile\"]}, \"hit\": {"
                    + "\"block\": {\"mode\": \"" + c[0] + "\"" + sound + "}, \"entity\": {\"mode\": \"" + c[0] + "\"}}}");
            reload();
            ProjectileEntity p = shoot(ModEntities.PROJECTILE.get(), 0, 65.5, 0.5, 1);
            fly(p, 10);
            assertEquals(c[1], heard(dev), c[0] + ": ours");
            assertEquals(c[2], sbwBlockSoundPlays(p, wall), c[0] + ": SBW block");
            assertEquals(c[3], sbwEntitySoundPlays(p, false), c[0] + ": SBW entity");
            // The vehicle call is checked against the entity column, since the rule only sets the
            // entity slot and the vehicle hit follows it.
            assertEquals(c[3], sbwEntitySoundPlays(p, true), c[0] + ": SBW vehicle follows entity");
        }
    }

    /**
     * With the toggle on, SBW's vehicle indication sound is muted anywhere and SBW's hit sound in
     * the players category is muted near the tank at x=20; sounds far away, in the blocks category
     * or with other ids still play.
     */
    @Test
    void clientFilterMutesSbwVehicleHitSoundsWhileTheToggleIsOn() {
        world();
        GenericVehicleEntity tank = ModEntities.TANK.get().m_20615_(level);
        tank.m_7678_(20, 64, 0, 0, 0);
        level.m_7967_(tank); // mirrored into the client level
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        // The current value is kept so the finally block can restore it for other tests.
        boolean old = ClientFeatures.muteSbwVehicleHitSound();
        try {
            ClientFeatures.set("muteSbwVehicleHitSound", true);
            assertFalse(plays(sounds, "superbwarfare:indication_vehicle", SoundSource.PLAYERS, -50));
            assertFalse(plays(sounds, "superbwarfare:hit", SoundSource.PLAYERS, 21));
            assertTrue(plays(sounds, "superbwarfare:hit", SoundSource.PLAYERS, -50), "no vehicle near");
            assertTrue(plays(sounds, "superbwarfare:hit", SoundSource.BLOCKS, 21), "block category");
            assertTrue(plays(sounds, "minecraft:block.stone.break", SoundSource.PLAYERS, 21));
            ClientFeatures.set("muteSbwVehicleHitSound", false);
            assertTrue(plays(sounds, "superbwarfare:indication_vehicle", SoundSource.PLAYERS, -50));
            assertTrue(plays(sounds, "superbwarfare:hit", SoundSource.PLAYERS, 21));
        } finally {
            ClientFeatures.set("muteSbwVehicleHitSound", old);
        }
    }

    /**
     * Builds a one-shot instance at (x, 65, 0) with linear attenuation, submits it and returns the
     * manager's answer for it; the callers read true as played.
     */
    private static boolean plays(SoundManager sounds, String id, SoundSource source, double x) {
        SoundInstance s = new SimpleSoundInstance(new ResourceLocation(id), source, 1F, 1F, RandomSource.m_216327_(), false, 0,
                SoundInstance.Attenuation.LINEAR, x, 65, 0, false);
        sounds.m_120367_(s);
        return sounds.m_120403_(s);
    }

    /**
     * The check guards itself with a static done flag, so the test clears it by reflection to
     * force a run and restores the previous value afterward.
     */
    @Test
    void clientCheckResolvesEverySoundIdOncePerSession() throws Exception {
        Field done = ProjectileSoundClientCheck.class.getDeclaredField("done");
        done.setAccessible(true);
        Object old = done.get(null);
        done.set(null, false); // a fresh game session (the check runs at most once per JVM)
        try {
            world();
            List<String> lines = logs(() -> ExampleHost.tick(3), "sbw_addition.ProjectileSoundClient");
            // Other loggers also write during the ticks, so only lines from the check's logger are
            // counted; exactly one must remain.
            lines.removeIf(l -> !l.contains("sbw_addition.ProjectileSoundClient"));
            assertEquals(1, lines.size(), lines::toString);
            // The single line must be at INFO and contain the token 11.
            assertTrue(lines.get(0).startsWith("INFO") && lines.get(0).contains(" 11 "), lines::toString);
        } finally {
            done.set(null, old);
        }
    }

    /**
     * A global mute rule is loaded first, then the config switch is turned off: nothing of ours is
     * sent and the mute no longer holds back SBW's own block sound.
     */
    @Test
    void configSwitchOffStopsEverything() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("sbw_addition-common.toml");
        world();
        ModConfig config = ModList.get().mods.get("sbw_addition").configs.stream()
                .filter(c -> c.getFileName().equals("sbw_addition-common.toml")).findFirst().orElseThrow();
        String old = Files.readString(file);
        BlockPos wall = new BlockPos(5, 65, 0);
        level.m_46597_(wall, Blocks.f_50069_.m_49966_());
        pack("test/projectile_sounds/mute.json", "{\"priority\": 9, \"hit\": {\"block\": {\"mode\": \"mute\"}}}");
        reload();
        try {
            // The config is changed by editing the file text and calling load(), and the original
            // text is written back in finally.
            Files.writeString(file, old.replace("enableProjectileSounds = true", "enableProjectileSounds = false"));
            config.load();
            dev.m_7678_(0, 64, 1, 0, 0);
            // From x=-30 at speed 3 the projectile reaches the wall at x=5 in about 12 ticks,
            // within the 20-tick budget.
            ProjectileEntity p = shoot(ModEntities.PROJECTILE.get(), -30, 65.5, 0.5, 3);
            fly(p, 20);
            assertTrue(p.m_213877_(), "hit the wall");
            assertEquals(List.of(), heard(dev), "no whizz, no hit sound");
            assertTrue(sbwBlockSoundPlays(p, wall), "the mute rule no longer holds SBW's sound back");
        } finally {
            Files.writeString(file, old);
            config.load();
        }
        // Confirms the restore in finally reloaded the config and left the switch on for later
        // tests.
        assertTrue(LOL_141.sbw_addition.Config.enableProjectileSounds);
    }

    // ---------------------------------------------------------------- rules

    @Test
    void vehicleSourceRuleMatchesVehicleGunProjectiles() throws Exception {
        world();
        pack("test/projectile_sounds/vehicle.json", "{\"priority\": 5, \"target\": {\"sources\": [\"vehicle\"]},"
                + "\"hit\": {\"block\": {\"mode\": \"replace\", \"sound\": \"" + S + "hit.cannon_shell\"}}}");
        reload();
        level.m_46597_(new BlockPos(5, 65, 0), Blocks.f_50069_.m_49966_());
        ProjectileEntity p = shoot(ModEntities.PROJECTILE.get(), 0, 65.5, 0.5, 1);
        p.setGunItemId("superbwarfare:vehicle_gun");
        fly(p, 10);
        assertEquals(List.of("hit.cannon_shell"), heard(dev));
        p = shoot(ModEntities.PROJECTILE.get(), 0, 65.5, 0.5, 1);
        p.setGunItemId("superbwarfare:m4");
        fly(p, 10);
        assertEquals(List.of("hit.stone"), heard(dev), "a hand gun falls to the default rule");
    }

    /**
     * Checked order: a rule naming the entity type beats tag rules, which beat global rules; among
     * globals higher priority wins, then the rule with more matching conditions.
     */
    @Test
    void ruleSelectionGoesEntityThenTagThenGlobalThenPriorityThenSpecificity() throws Exception {
        world();
        String bulletsTag = "{\"priority\": 100, \"target\": {\"entity_tags\": [\"#test:bullets\"]}}";
        pack("test/projectile_sounds/entity_low.json", "{\"priority\": -5, \"target\": {\"entities\": [\"superbwarfare:projectile\"]}}",
                "test/projectile_sounds/entity_rare.json", "{\"priority\": 50, \"target\": {\"entities\": [\"superbwarfare:cannon_shell\"], \"chance\": 0}}",
                "test/projectile_sounds/tag_high.json", bulletsTag,
                "test/projectile_sounds/global_high.json", "{\"priority\": 1000, \"target\": {\"speed\": {\"max\": 2}}}",
                "test/projectile_sounds/global_gun.json", "{\"priority\": 7, \"target\": {\"guns\": [\"raw.test.rifle\"]}}",
                "test/projectile_sounds/global_speed.json", "{\"priority\": 7, \"target\": {\"speed\": {\"min\": 3}}}");
        reload();
        EntityType<?> bullet = ModEntities.PROJECTILE.get(), shell = ModEntities.CANNON_SHELL.get();
        TagKey<EntityType<?>> tag = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("test", "bullets"));
        shell.tags.add(tag);
        try {
            RandomSource random = RandomSource.m_216327_();
            // This cache rolls each rule's chance afresh, so a chance of 0 always fails and that
            // rule is skipped.
            ProjectileSoundRules.ChanceCache roll = r -> r.target.rollChance(random);
            // The third Ctx argument is the speed: 1 also fits global_high (max 2) at priority
            // 1000, yet entity_low at -5 wins as an entity-layer rule.
            assertEquals("entity_low", find(new Ctx(bullet, null, 1, 5), roll), "entity layer beats higher priorities");
            assertEquals("tag_high", find(new Ctx(shell, null, 1, 5), roll), "chance 0 falls through to the tag layer");
            shell.tags.remove(tag);
            // Without the tag only globals remain, and at speed 1 global_high's max of 2 fits.
            assertEquals("global_high", find(new Ctx(shell, null, 1, 5), roll), "priority");
            // At speed 4 global_high fails; the rifle gun id and the speed both match rules of
            // priority 7, and the gun rule wins as the more specific.
            assertEquals("global_gun", find(new Ctx(shell, "test:rifle", 4, 5), roll), "same priority: guns (2) beat speed (1)");
            assertEquals("global_speed", find(new Ctx(shell, "test:pistol", 4, 5), roll));
            // Speed 2.5 is above global_high's max of 2 and below global_speed's min of 3, so only
            // the default rule is left.
            assertEquals("default", find(new Ctx(shell, null, 2.5, 5), roll));
        } finally {
            shell.tags.remove(tag);
        }
    }

    private static String find(Ctx ctx, ProjectileSoundRules.ChanceCache roll) {
        return ProjectileSoundRules.find(ctx, roll).id.m_135815_();
    }

    /**
     * Before the pack the plate block resolves by its sound type and an unknown sound type falls
     * back to stone; after it a block tag beats the sound type, and a material file without a
     * sound is ignored.
     */
    @Test
    void materialsRankBlocksOverTagsOverSoundTypesThenPriority() throws Exception {
        world();
        Block plate = new Block(SoundType.f_56743_);
        TagKey<Block> armor = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("test", "armor"));
        plate.tags.add(armor);
        assertEquals("metal", ProjectileSoundMaterials.materialOf(plate.m_49966_()), "sound type METAL");
        assertEquals("stone", ProjectileSoundMaterials.materialOf(new Block(new SoundType(1F, 1F)).m_49966_()), "fallback");
        pack("test/projectile_materials/armor.json", "{\"tags\": [\"#test:armor\"], \"sound\": \"test:armor\"}",
                "test/projectile_materials/rubber.json", "{\"sound_types\": [\"f_56743_\"], \"sound\": \"test:rubber\", \"priority\": 11, \"default\": true}",
                "test/projectile_materials/nosound.json", "{\"blocks\": [\"minecraft:f_50069_\"]}");
        reload();
        assertEquals("armor", ProjectileSoundMaterials.materialOf(plate.m_49966_()), "tag beats sound type");
        plate.tags.remove(armor);
        assertEquals("rubber", ProjectileSoundMaterials.materialOf(plate.m_49966_()), "higher priority in one tier");
        // The rubber material is marked default, so it also takes blocks whose sound type matches
        // no material.
        assertEquals("rubber", ProjectileSoundMaterials.materialOf(new Block(new SoundType(1F, 1F)).m_49966_()), "default flag");
        // nosound.json names this block but has no sound, so it is dropped and the block keeps its
        // built-in material.
        assertEquals("stone", ProjectileSoundMaterials.materialOf(Blocks.f_50069_.m_49966_()), "a material without sound is dropped");
    }
}
