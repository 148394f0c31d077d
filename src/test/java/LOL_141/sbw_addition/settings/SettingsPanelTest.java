/*
 * Tests the settings panel and the settings it edits: client features, the three sbw_addition game
 * rules, and developer options that the server keeps per world or that are kept in a local file
 * without a server. The panel is opened with Shift+O and driven by clicks at fixed coordinates;
 * search brings the wanted option to row 1, where toggleRow1 and typeInto act on it. remember
 * boots the game and saves three config files before each test. restore undoes everything
 * afterwards: it flushes deferred client packets, closes the screen, resets the world's debug file
 * (which needs a running server, so it starts one if none is left), stops the server, writes the
 * saved files back and reloads each config. Sent state packets are read from SimpleChannel.SENT.
 */
package LOL_141.sbw_addition.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LOL_141.sbw_addition.Config;
import LOL_141.sbw_addition.TestGame;
import LOL_141.sbw_addition.client.ClientFeatures;
import LOL_141.sbw_addition.client.gui.DevDebugConfigScreen;
import LOL_141.sbw_addition.compat.DevDebugConfig;
import LOL_141.sbw_addition.compat.DevDebugSync;
import LOL_141.sbw_addition.init.ModGameRules;
import LOL_141.sbw_addition.network.NetworkHandler;
import LOL_141.sbw_addition.network.RadioEnabledPacket;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import example.ExampleHost;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.network.simple.SimpleChannel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The settings panel (Shift+O), the three game rules and the developer options kept by the server. */
class SettingsPanelTest {

    /**
     * The three files saved by remember and written back by restore.
     */
    private static final Path CLIENT_FILE = Path.of("config", "sbw_addition", "client_features.json");
    private static final Path LOCAL_FILE = Path.of("config", "sbw_addition", "dev_debug.json");
    private static final Path COMMON_TOML = Path.of("config", "sbw_addition-common.toml");
    /**
     * Relative export path expected when nothing sets another; the absolute-mode test resolves it
     * against the working directory.
     */
    private static final String DEFAULT_EXPORT = "../src/main/resources/data";
    /** The panel at the host's GUI size 427x240: list rows from y 38, 22 px each; toggles at x 359, text boxes at x 217. */
    private static final int ROW1_Y = 38 + 22 + 6;

    /**
     * File contents from before the test, keyed by path.
     */
    private final Map<Path, String> saved = new HashMap<>();

    @BeforeEach
    void remember() throws Exception {
        TestGame.boot();
        // Read before the test can write, so restore brings back exactly these contents.
        for (Path f : List.of(CLIENT_FILE, LOCAL_FILE, COMMON_TOML)) saved.put(f, Files.readString(f));
    }

    @AfterEach
    void restore() throws Exception {
        // Deferral is turned off first so that the flush that follows delivers anything still
        // queued.
        SimpleChannel.deferToClient = false;
        SimpleChannel.deliverToClient();
        Minecraft.m_91087_().m_91152_(null);
        if (ExampleHost.server == null) TestGame.newWorld();
        // A test may have swapped the local player for a guest; the host's player is put back
        // before the server is reset.
        SimpleChannel.localPlayer = ExampleHost.player;
        // The world's file is emptied and reloaded so no world-held option stays in memory.
        Files.writeString(serverFile(ExampleHost.server), "{}");
        DevDebugSync.load(ExampleHost.server);
        ExampleHost.stopServer();
        // Files are written back before the reloads so that each config reads its original
        // contents.
        for (Map.Entry<Path, String> e : saved.entrySet()) Files.writeString(e.getKey(), e.getValue());
        ClientFeatures.load();
        DevDebugConfig.load();
        commonConfig().load();
    }

    private static Path serverFile(MinecraftServer server) {
        // The per-world file sits in serverconfig under the level path the server returns.
        return server.m_129843_(LevelResource.f_78182_).resolve("serverconfig").resolve("sbw_addition_debug.json");
    }

    private static ModConfig commonConfig() {
        // Finds the mod's COMMON config; orElseThrow fails the test if the mod or that config is
        // missing.
        return ModList.get().getModContainerById("sbw_addition").orElseThrow().configs.stream()
                .filter(c -> c.getType() == ModConfig.Type.COMMON).findFirst().orElseThrow();
    }

    private static Screen openPanel() {
        // Pressed with the true flag; the first test shows that the false flag leaves the screen
        // closed.
        ExampleHost.pressKey(GLFW.GLFW_KEY_O, true);
        ExampleHost.tick(1);
        // Fails unless the panel is the open screen, and returns it.
        return assertInstanceOf(DevDebugConfigScreen.class, Minecraft.m_91087_().f_91080_);
    }

    private static void click(double x, double y) {
        // Button 0 is the left mouse button.
        Minecraft.m_91087_().f_91080_.mouseClicked(x, y, 0);
    }

    /** Clicks into the focused-to-be box at (x, y), empties it with End + Backspace and types the text. */
    private static void typeInto(double x, double y, String text) {
        click(x, y);
        Screen screen = Minecraft.m_91087_().f_91080_;
        // The click is expected to focus an EditBox; the cast fails otherwise.
        EditBox box = (EditBox) screen.m_7222_();
        ExampleHost.pressKey(GLFW.GLFW_KEY_END, false);
        while (!box.m_94155_().isEmpty()) ExampleHost.pressKey(GLFW.GLFW_KEY_BACKSPACE, false);
        // Each character is typed into the screen with no modifiers.
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
    }

    /** Types the option key into the search box: its section header is row 0 and the option row 1. */
    private static void search(String key) {
        // The search box is at (320, 15); the key is typed in lower case.
        typeInto(320, 15, key.toLowerCase());
    }

    private static void toggleRow1() {
        // x 380 lies in the toggle column, which starts at 359.
        click(380, ROW1_Y);
    }

    private static List<DevDebugSync.State> states(ServerPlayer player) {
        List<DevDebugSync.State> out = new ArrayList<>();
        // Keeps only the DevDebugSync.State packets sent to the player, in the order they were
        // sent.
        for (Object o : SimpleChannel.SENT.getOrDefault(player, List.of())) if (o instanceof DevDebugSync.State s) out.add(s);
        return out;
    }

    private static String text(String key) {
        // Resolves a translation key to the text a message is compared against.
        return Component.m_237115_(key).getString();
    }

    @Test
    void shiftOOpensThePanelWhoseRowsChangeClientServerAndDeveloperSettings() throws Exception {
        MinecraftServer server = TestGame.newWorld().f_8924_;
        ExampleHost.pressKey(GLFW.GLFW_KEY_O, false);
        ExampleHost.tick(1);
        assertNull(Minecraft.m_91087_().f_91080_);
        openPanel();

        // The Client header is row 0; folding it brings the Server header up to row 1, which folds in turn.
        click(20, ROW1_Y - 22);
        assertTrue(ClientFeatures.get("foldClientSection"));
        click(20, ROW1_Y);
        assertTrue(ClientFeatures.get("foldServerSection"));
        // The fold is written to the client file at once.
        assertTrue(Files.readString(CLIENT_FILE).contains("\"foldServerSection\": true"));

        // Searching ignores folds: the quickDrive row shows under its folded header.
        search("quickDrive");
        toggleRow1();
        assertTrue(ClientFeatures.quickDrive());
        assertTrue(Files.readString(CLIENT_FILE).contains("\"quickDrive\": true"));

        search("debugLogs");
        toggleRow1();
        // The debugLogs toggle switches the debug level of this logger on and off.
        assertTrue(LogManager.getLogger("vehicle-addition.dev-debug").isDebugEnabled());
        toggleRow1();
        assertFalse(LogManager.getLogger("vehicle-addition.dev-debug").isDebugEnabled());

        search("radioEnabled");
        toggleRow1();
        // This row changes the game rule on the server, and the client's copy follows it.
        assertFalse(server.m_129900_().m_46207_(ModGameRules.RULE_RADIO_ENABLED));
        assertFalse(DevDebugConfig.isRadioEnabled());

        search("developerDebug");
        toggleRow1();
        // With a server running, developerDebug is held in the server's state and is reported as
        // enabled on the client.
        assertTrue(DevDebugSync.get("developerDebug"));
        assertTrue(DevDebugConfig.isEnabled());

        search("exportPath");
        // x 230 is in the text column, which starts at 217.
        typeInto(230, ROW1_Y, "kubejs/data");
        assertEquals("kubejs/data", DevDebugSync.getString("exportPath"));
        assertEquals("kubejs/data", DevDebugConfig.exportPath());

        // A click near the bottom centre closes the panel.
        click(200, 220);
        assertNull(Minecraft.m_91087_().f_91080_);
    }

    @Test
    void theServerKeepsDeveloperOptionsPerWorldAndSendsStateOnLoginChangesAndRules() throws Exception {
        TestGame.boot();
        // The default server is stopped so that one can start on a temporary world with a prepared
        // debug file.
        ExampleHost.stopServer();
        Path world = Files.createTempDirectory("sbw-world-");
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/sbw_addition_debug.json"), "{\"developerDebug\": true, \"exportPath\": \"kubejs/data\"}");
        MinecraftServer server = ExampleHost.startServer(world);
        ServerPlayer player = ExampleHost.login();
        // Login sends exactly one state, and it carries the file's values and the right to edit.
        assertEquals(1, states(player).size());
        assertTrue(DevDebugConfig.isServerAuthoritative() && DevDebugConfig.canEdit());
        assertTrue(DevDebugConfig.isEnabled());
        assertEquals("kubejs/data", DevDebugConfig.exportPath());

        // Setting an option sends a second state and rewrites the world's file.
        NetworkHandler.sendToServer(DevDebugSync.Set.ofBool("exportFlat", true));
        assertEquals(2, states(player).size());
        assertTrue(DevDebugConfig.isExportFlat());
        assertTrue(Files.readString(serverFile(server)).contains("\"exportFlat\": true"));

        // A rule change sends a third state.
        server.m_129900_().m_46170_(ModGameRules.RULE_VEHICLE_COMBAT).m_46246_(true, server);
        assertEquals(3, states(player).size());
        assertTrue(DevDebugConfig.isVehicleCombatEnabled());

        // Edited while the server is down: the next start reads the file again.
        ExampleHost.stopServer();
        // The world's file is replaced while the server is down; exportFlat is not in the new
        // file, so it reads as false after the restart.
        Files.writeString(serverFile(server), "{\"developerDebug\": false}");
        ExampleHost.startServer(world);
        ExampleHost.login();
        assertFalse(DevDebugConfig.isEnabled());
        assertFalse(DevDebugConfig.isExportFlat());
    }

    @Test
    void aSecondWorldStartsFromTheDefaultDeveloperOptions() throws Exception {
        TestGame.newWorld();
        NetworkHandler.sendToServer(DevDebugSync.Set.ofBool("developerDebug", true));
        NetworkHandler.sendToServer(DevDebugSync.Set.ofString("exportPath", "exports/vehicles"));
        // The second world ignores the first world's settings: debug is off and the export path is
        // the default.
        MinecraftServer second = TestGame.newWorld().f_8924_;
        assertFalse(DevDebugConfig.isEnabled());
        assertEquals(DEFAULT_EXPORT, DevDebugConfig.exportPath());
        assertTrue(Files.readString(serverFile(second)).contains("\"developerDebug\": false"));
    }

    @Test
    void theThreeGameRulesExistWithTheirDefaultsAndTheirCallbacksReachTheClient() {
        ServerPlayer player = TestGame.newWorld();
        MinecraftServer server = player.f_8924_;
        List<String> ids = new ArrayList<>();
        for (GameRules.Key<?> key : GameRules.keys()) ids.add(key.m_46328_());
        // Rule ids are namespaced with the mod id.
        assertTrue(ids.containsAll(List.of("sbw_addition:radioEnabled", "sbw_addition:allowSimplifiedGunSight", "sbw_addition:vehicleCombatRules")));
        GameRules rules = server.m_129900_();
        // Defaults: radio on, simplified sight allowed, vehicle combat off.
        assertEquals(List.of(true, true, false), List.of(rules.m_46207_(ModGameRules.RULE_RADIO_ENABLED),
                rules.m_46207_(ModGameRules.RULE_SIGHT_ALLOWED), rules.m_46207_(ModGameRules.RULE_VEHICLE_COMBAT)));

        rules.m_46170_(ModGameRules.RULE_RADIO_ENABLED).m_46246_(false, server);
        List<Object> sent = SimpleChannel.SENT.get(player);
        // Turning the radio rule off sends a RadioEnabledPacket with enabled false to the player.
        assertTrue(sent.stream().anyMatch(o -> o instanceof RadioEnabledPacket p && !p.enabled));
        rules.m_46170_(ModGameRules.RULE_SIGHT_ALLOWED).m_46246_(false, server);
        rules.m_46170_(ModGameRules.RULE_VEHICLE_COMBAT).m_46246_(true, server);
        assertFalse(DevDebugConfig.isRadioEnabled());
        assertFalse(DevDebugConfig.isSightAllowed());
        assertTrue(DevDebugConfig.isVehicleCombatEnabled());
    }

    @Test
    void withoutAServerDeveloperOptionsAreEditedLocallyAndLeavingAWorldResetsTheServerState() throws Exception {
        MinecraftServer server = TestGame.newWorld().f_8924_;
        // The sight rule is set to false, then the server stops: the client stops deferring to a
        // server, may edit, and reads sight as allowed again.
        server.m_129900_().m_46170_(ModGameRules.RULE_SIGHT_ALLOWED).m_46246_(false, server);
        assertFalse(DevDebugConfig.isSightAllowed());
        ExampleHost.stopServer();
        assertFalse(DevDebugConfig.isServerAuthoritative());
        assertTrue(DevDebugConfig.canEdit());
        assertTrue(DevDebugConfig.isSightAllowed());

        openPanel();
        search("exportPath");
        typeInto(230, ROW1_Y, "exports");
        assertEquals("exports", DevDebugConfig.exportPath());
        // Without a server, the path is written to the local file.
        assertTrue(Files.readString(LOCAL_FILE).contains("\"exportPath\": \"exports\""));
        // The panel keeps server-held toggles for a server: developerDebug stays off.
        search("developerDebug");
        toggleRow1();
        assertFalse(DevDebugConfig.isEnabled());

        // Set directly, developerDebug is saved to the local file.
        DevDebugConfig.set("developerDebug", true);
        assertTrue(Files.readString(LOCAL_FILE).contains("\"developerDebug\": true"));
        // Setting the sight option locally leaves sight allowed.
        DevDebugConfig.set("allowSimplifiedGunSight", false);
        assertTrue(DevDebugConfig.isSightAllowed());
    }

    @Test
    void configDebugLogsAndCategoriesSetTheLogLevels() throws Exception {
        Logger sound = LogManager.getLogger("sbw_addition.ProjectileSound");
        Logger rules = LogManager.getLogger("sbw_addition.GameRules");
        String toml = saved.get(COMMON_TOML);
        // Naming projectilesound enables debug on its logger, while the GameRules logger does not
        // even log info.
        Files.writeString(COMMON_TOML, toml.replace("debugLogCategories = []", "debugLogCategories = [\"projectilesound\"]"));
        commonConfig().load();
        assertEquals(List.of("projectilesound"), Config.debugLogCategories);
        assertTrue(sound.isDebugEnabled());
        assertFalse(rules.isInfoEnabled());

        // This starts again from the saved file, so categories are empty again; debugLogs = true
        // turns on debug for the GameRules logger.
        Files.writeString(COMMON_TOML, toml.replace("debugLogs = false", "debugLogs = true"));
        commonConfig().load();
        assertTrue(Config.debugLogs);
        assertTrue(rules.isDebugEnabled());
    }

    @Test
    void aCategoryFromTheFileAtStartReachesALoggerMadeLater() throws Exception {
        Files.writeString(COMMON_TOML, saved.get(COMMON_TOML).replace("projectileSoundDebug = false", "projectileSoundDebug = true"));
        commonConfig().load();
        // A logger created after the load still gets the debug level set by the file.
        assertTrue(LogManager.getLogger("sbw_addition.ProjectileSoundLater").isDebugEnabled());
    }

    @Test
    void togglingExportAbsoluteWhileConnectedConvertsThePathTowardTheNewMode() {
        TestGame.newWorld();
        Screen screen = openPanel();
        // Rows: the developer header, exportJson, exportPath, exportAbsolute, exportFlat.
        search("export directory");
        // A real connection answers on a later client tick.
        SimpleChannel.deferToClient = true;
        // The expected absolute path is the working directory joined with the default path and
        // normalized.
        String absolute = Path.of("").toAbsolutePath().resolve(DEFAULT_EXPORT).normalize().toString();
        // ROW1_Y + 44 is row 3, exportAbsolute; ROW1_Y + 22 is row 2, the exportPath box.
        click(380, ROW1_Y + 44);
        // With deferral on, the server's answer reaches the client only on this tick.
        ExampleHost.tick(1);
        assertTrue(DevDebugConfig.isExportAbsolute());
        assertEquals(absolute, DevDebugSync.getString("exportPath"));
        assertEquals(absolute, DevDebugConfig.exportPath());
        // The next frame shows the stored path in the export box.
        screen.m_88315_(new GuiGraphics(), 0, 0, 0F);
        click(230, ROW1_Y + 22);
        assertEquals(absolute, ((EditBox) screen.m_7222_()).m_94155_());

        click(380, ROW1_Y + 44);
        ExampleHost.tick(1);
        assertFalse(DevDebugConfig.isExportAbsolute());
        // Switching back turns the stored path into the relative default again.
        assertEquals(DEFAULT_EXPORT, DevDebugConfig.exportPath());
    }

    @Test
    void aPlayerBelowLevelTwoWhoIsNotTheOwnerIsRefusedAndGetsTheStateAgain() {
        MinecraftServer server = TestGame.newWorld().f_8924_;
        // The guest joins with no raised permission level and is not the owner.
        ServerPlayer guest = server.addPlayer(new GameProfile(UUID.randomUUID(), "Guest"));
        openPanel();
        search("developerDebug");
        // The local client now plays as the guest; its last state (the owner's) still allows editing.
        SimpleChannel.localPlayer = guest;
        toggleRow1();
        // The server refuses the change, messages the guest, and sends a state that withdraws the
        // right to edit.
        assertFalse(DevDebugSync.get("developerDebug"));
        assertEquals(text("screen.sbw_addition.dev_debug.denied"), guest.messages.get(guest.messages.size() - 1).getString());
        assertFalse(states(guest).get(states(guest).size() - 1).canEdit);
        assertFalse(DevDebugConfig.canEdit());
        // Now the panel itself refuses, with a warning in the action bar.
        toggleRow1();
        List<Component> local = Minecraft.m_91087_().f_91074_.messages;
        assertEquals(text("screen.sbw_addition.dev_debug.denied"), local.get(local.size() - 1).getString());

        // Level 2 may edit: the next rule change resends the state with the new right.
        guest.permissionLevel = 2;
        // Any rule change resends the state, now with the guest's new right.
        server.m_129900_().m_46170_(ModGameRules.RULE_SIGHT_ALLOWED).m_46246_(false, server);
        assertTrue(DevDebugConfig.canEdit());
        toggleRow1();
        assertTrue(DevDebugSync.get("developerDebug"));
    }
}
