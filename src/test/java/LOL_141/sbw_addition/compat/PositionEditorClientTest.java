/*
 * Drives the vehicle position editor from the client side. Each test first writes a datapack with
 * one tank definition, reloads, and spawns the tank. It then switches developer mode and hitbox
 * display on and points the camera at points given in the tank's own frames, converted to world
 * space. After rendering frames and posting mouse, key and screen input, assertions read the
 * editor's static state, the rewritten pack file, the tank's computed data and chat. Setup and
 * teardown both clear the shared static caches, so one test's edits never reach the next.
 */
package LOL_141.sbw_addition.compat;

import static org.junit.jupiter.api.Assertions.*;

import LOL_141.sbw_addition.TestGame;
import LOL_141.sbw_addition.client.gui.ObbDamageScreen;
import LOL_141.sbw_addition.client.gui.SeatWeaponScreen;
import LOL_141.sbw_addition.client.gui.VehicleConfigScreen;
import LOL_141.sbw_addition.coremod.ObbDamageBridge;

import com.atsuishio.superbwarfare.data.CustomData;
import com.atsuishio.superbwarfare.entity.projectile.ProjectileEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.init.ModEntities;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import example.ExampleHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;

import org.joml.Vector4d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** The position editor's client side, driven as a developer does: a tank in a world datapack, F3+B and developer mode on,
 *  the camera aimed at its points, frames rendered by the host, mouse drags, key presses and the editor's screens. */
class PositionEditorClientTest {

    /**
     * Vehicle type id under which the editor stores session edits and the persistence layer looks
     * up pack data.
     */
    private static final String TYPE = "superbwarfare:tank";
    /**
     * Every point the tests aim at comes from here: the muzzle at Barrel (0.3, 0, 2), seat 0's
     * camera at Turret (0, 1, 0), seat 1 at Vehicle (-0.8, 1, -1), TurretPos and BarrelPos. OBB
     * Size behaves as half extents, so the body box reaches Z = ±2 and the editor's +Z face handle
     * sits at (0, 0.5, 2). Only the Turret has a PartHealth entry (50), which the damage screen
     * later shows.
     */
    private static final String TANK = """
            {"MaxHealth":200,"TurretPos":[0,1.5,0],"BarrelPos":[0,0.3,1],"EngineType":"Track","EngineInfo":{"MaxPower":0.5},
             "PartHealth":{"Turret":50},
             "Seats":[{"Transform":"Vehicle","Position":[0.8,1,0],"CameraPos":{"Transform":"Turret","Position":[0,1,0]},"Weapons":["Cannon"]},
                      {"Transform":"Vehicle","Position":[-0.8,1,-1]}],
             "Weapons":{"Cannon":{"Damage":100,"Velocity":10,"ShootPos":{"Transform":"Barrel","Positions":[[0.3,0,2]]}}},
             "OBB":[{"Position":[0,0.5,0],"Size":[1.5,0.5,2],"Transform":"Vehicle","Part":"Body"},
                    {"Position":[0,0.2,0],"Size":[0.8,0.3,0.8],"Transform":"Turret","Part":"Turret"}]}
            """;

    /**
     * The client-side copy of the tank, fetched by entity id; assertions on computed data and
     * transforms go through it.
     */
    private Minecraft mc;
    private VehicleEntity tank;
    /**
     * The file the editor writes, in its own sbw_shotpos pack rather than the source pack; it does
     * not exist until the first save.
     */
    private Path packFile;

    @BeforeEach
    void tankInFrontOfTheDeveloper() throws Exception {
        resetEditorCaches();
        TestGame.newWorld();
        mc = Minecraft.m_91087_();
        Path packs = ExampleHost.server.m_129843_(LevelResource.f_78180_);
        Path vehicles = Files.createDirectories(packs.resolve("vehicles/data/superbwarfare/sbw/vehicles"));
        // Without pack.mcmeta the folder is not picked up as a pack, so the tank.json below would
        // never load.
        Files.writeString(packs.resolve("vehicles/pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"tank\"}}");
        Files.writeString(vehicles.resolve("tank.json"), TANK);
        packFile = packs.resolve("sbw_shotpos/data/superbwarfare/sbw/vehicles/tank.json");
        PackRepository repo = ExampleHost.server.m_129891_();
        repo.m_10506_();                                        // /reload picks up the new pack
        // join blocks until the reload has finished, so the tank's data is loaded before the
        // entity is spawned and rendered.
        ExampleHost.server.m_129861_(repo.m_10514_()).join();
        VehicleEntity serverTank = ModEntities.TANK.get().m_20615_(ExampleHost.server.m_129783_());
        serverTank.m_6034_(0, 0, 6);
        ExampleHost.server.m_129783_().m_7967_(serverTank);
        tank = (VehicleEntity) mc.f_91073_.m_6815_(serverTank.m_19879_());
        DevDebugConfig.set("developerDebug", true);             // the owner turns developer mode on (Set packet)
        mc.m_91290_().m_114473_(true);                          // F3+B
        // Starting camera at (4, 2, 6), which is beside the tank spawned at (0, 0, 6).
        camera(4, 2, 6);
    }

    @AfterEach
    void reset() throws Exception {
        // The screen is closed first, so the mouse post that follows goes to the editor and not to
        // an open screen.
        mc.m_91152_(null);
        // A right press ends an active drag and restores the value from before it, as the drag
        // test shows, so no drag carries into the next test.
        if (ShotPosEditor.isDragging()) mouse(1, 1);
        ObbEditor.clear();
        InputConstants.HELD_KEYS.clear();
        DevDebugConfig.set("developerDebug", false);
        mc.m_91290_().m_114473_(false);
        camera(0, 0, 0);
        mc.f_91077_ = null;
        // Drains queued chat lines until none are left, so a later test only sees its own server
        // answers.
        while (ShotPosPersistence.pollPendingChat() != null) { }
        resetEditorCaches();
        // Each save writes this export file; it is removed so the existence check in the drag test
        // means something.
        Files.deleteIfExists(Path.of("config/sbw_addition/shotpos_export.json"));
    }

    /**
     * DOCS is private, so reflection is used to clear it; otherwise a cached document from the
     * previous world's pack would stand in for the new one.
     */
    private static void resetEditorCaches() throws Exception {
        ShotPosSession.EDITS.clear();
        ShotPosSession.ORIGINALS.clear();
        var docs = ShotPosPersistence.class.getDeclaredField("DOCS");   // per-process cache of vehicle docs
        docs.setAccessible(true);
        ((Map<?, ?>) docs.get(null)).clear();
    }

    // ---- markers and the aimed point ----

    @Test
    void eachFrameMarksTheVehiclesPointsAndPublishesTheAimedOne() {
        // With hitbox display off, the renderer publishes no aim even when the crosshair sits
        // exactly on the muzzle.
        mc.m_91290_().m_114473_(false);
        assertNull(aimAt("Barrel", 0.3, 0, 2), "no markers while F3+B hides hitboxes");
        mc.m_91290_().m_114473_(true);
        assertEquals("Weapons.Cannon.ShootPos.Positions[0]", aimAt("Barrel", 0.3, 0, 2).editId);
        WeaponShotPosDebugRenderer.Aim seatCam = aimAt("Turret", 0, 1, 0);
        assertEquals("Seats[0].CameraPos.Position", seatCam.editId);
        assertEquals(TYPE, seatCam.typeId);
        // The aim keeps the point in its own frame (Turret), not in world space.
        assertEquals(new Vec3(0, 1, 0), seatCam.local);
        assertEquals("Seats[1].Position", aimAt("Vehicle", -0.8, 1, -1).editId);
        assertEquals("TurretPos", aimAt("Vehicle", 0, 1.5, 0).editId);
        assertEquals("BarrelPos", aimAt("Turret", 0, 0.3, 1).editId);
        // A point 4 above the vehicle origin has no marker near the view ray.
        look(world("Vehicle", 0, 4, 0));
        ExampleHost.renderFrame(1F);
        assertNull(WeaponShotPosDebugRenderer.aim(), "nothing near the view ray");

        // hitbox mode: F selects the box, then only its handles are markers
        look(world("Vehicle", 1.2, 0.3, 0));
        // (1.2, 0.3, 0) lies inside the body box (half 1.5 in X, Y from 0 to 1), so the crosshair
        // hit is that box when F is pressed.
        ExampleHost.renderFrame(1F);
        key(GLFW.GLFW_KEY_F);
        assertEquals("OBB[0].Position", aimAt("Vehicle", 0, 0.5, 0).editId);
        assertNull(aimAt("Barrel", 0.3, 0, 2), "the muzzle is no marker while a box is edited");
        // A second F switches to scale mode, where the handles are the face centres; (0, 0.5, 2)
        // is the centre of the +Z face.
        key(GLFW.GLFW_KEY_F);
        WeaponShotPosDebugRenderer.Aim face = aimAt("Vehicle", 0, 0.5, 2);
        assertEquals("OBB[0].Size", face.editId);
        // The first entry, 2, is the Z axis, as in highlightAxis.
        assertArrayEquals(new int[]{2, 1}, face.faceHandle);
        // A third F switches to rotate mode; ringPoint puts the point on the Y ring, so ringAxis
        // is 1.
        key(GLFW.GLFW_KEY_F);
        WeaponShotPosDebugRenderer.Aim ring = aimAt("Vehicle", ringPoint(0, 45));
        assertEquals("OBB[0].CustomRotate", ring.editId);
        assertEquals(1, ring.ringAxis);
    }

    // ---- dragging, keys, chat and HUD ----

    @Test
    void leftDragMovesAPointAlongAnArrowAndReleaseSaves() throws Exception {
        // Aiming 0.08 past the muzzle along Z puts the crosshair on the Z arrow, not on the point
        // itself; that 0.08 grab offset carries through the drag.
        aimAt("Barrel", 0.3, 0, 2.08);
        assertEquals(2, ShotPosEditor.highlightAxis(), "the view is on the Z arrow");
        mouse(0, 1);
        assertTrue(ShotPosEditor.isDragging());
        var attack = new InputEvent.InteractionKeyMappingTriggered(0, mc.f_91066_.f_92096_, InteractionHand.MAIN_HAND);
        MinecraftForge.EVENT_BUS.post(attack);                             // no firing or swinging while dragging
        assertTrue(attack.isCanceled() && !attack.shouldSwingHand());
        InputConstants.HELD_KEYS.add(GLFW.GLFW_KEY_LEFT_SHIFT);           // Shift snaps to 1/16
        // The grab offset is kept: the view moves from 2.08 to 2.6, so Z becomes 2.0 + 0.52 =
        // 2.52, and Shift snaps it to 40/16 = 2.5.
        aimAt("Barrel", 0.3, 0, 2.6);
        InputConstants.HELD_KEYS.clear();
        assertEquals(new Vec3(0.3, 0, 2.5), ShotPosEditor.sessionEdit(TYPE, "Weapons.Cannon.ShootPos.Positions[0]"));
        // The release saves. The tick lets the server apply the pack write and send its answer
        // into chat.
        mouse(0, 0);
        ExampleHost.tick(1);
        assertVec(0.3, 0, 2.5, muzzles().get(0));
        assertTrue(Files.exists(Path.of("config/sbw_addition/shotpos_export.json")));
        assertTrue(chat().stream().anyMatch(s -> s.startsWith("服务端已写入数据包")), "the server's answer shows in chat");

        List<String> hud = ExampleHost.renderFrame(1F).texts;               // still aimed at the moved muzzle
        // The HUD shows the new value and the change from the original 2.0.
        assertTrue(hud.stream().anyMatch(s -> s.contains("Z =    2.5000   (+0.500)")), String.valueOf(hud));
        assertTrue(hud.contains(ShotPosPersistence.status()));

        String before = Files.readString(packFile);                      // a second drag, cancelled by right-click
        // The grab is again 0.08 past the muzzle, now at 2.5, so moving to 3.3 without Shift gives
        // 3.3 - 0.08 = 3.22.
        aimAt("Barrel", 0.3, 0, 2.58);
        mouse(0, 1);
        aimAt("Barrel", 0.3, 0, 3.3);
        assertEquals(3.22, ShotPosEditor.sessionEdit(TYPE, "Weapons.Cannon.ShootPos.Positions[0]").f_82481_, 1e-6);
        // A right press during a drag cancels it: the session value goes back to 2.5 and the
        // release that follows writes nothing.
        mouse(1, 1);
        assertFalse(ShotPosEditor.isDragging());
        assertEquals(new Vec3(0.3, 0, 2.5), ShotPosEditor.sessionEdit(TYPE, "Weapons.Cannon.ShootPos.Positions[0]"));
        mouse(0, 0);
        assertEquals(before, Files.readString(packFile));
    }

    @Test
    void keysResetDeleteInsertCyclePivotsAndFlip() throws Exception {
        aimAt("Barrel", 0.3, 0, 2);
        key(GLFW.GLFW_KEY_F);                                              // F on a muzzle flips its X
        // Only X changes sign, so the point is mirrored across the vehicle's centre plane.
        assertVec(-0.3, 0, 2, muzzles().get(0));
        aimAt("Barrel", -0.3, 0, 2);
        key(GLFW.GLFW_KEY_R);                                              // R: back to the session original
        assertVec(0.3, 0, 2, muzzles().get(0));
        // After R the session holds no edit for the id; it does not store a copy equal to the
        // original.
        assertNull(ShotPosEditor.sessionEdit(TYPE, "Weapons.Cannon.ShootPos.Positions[0]"));
        aimAt("Barrel", 0.3, 0, 2);
        key(GLFW.GLFW_KEY_INSERT);                                         // Insert: a second muzzle
        assertEquals(2, muzzles().size());
        // The insert reaches both the pack file and the tank's computed weapon data.
        assertEquals(2, tank.computed().weapons().get("Cannon").getShootPos().getPositions().size());
        aimAt("Barrel", 0.3, 0, 2);
        key(GLFW.GLFW_KEY_DELETE);                                         // Delete: the aimed one goes
        assertEquals(1, muzzles().size());

        aimAt("Vehicle", -0.8, 1, -1);                                     // Q / E cycle a seat's pivot
        key(GLFW.GLFW_KEY_Q);
        // Q moves to some other pivot name; the test reads back whichever one it chose instead of
        // assuming a fixed order.
        String next = pack().getAsJsonArray("Seats").get(1).getAsJsonObject().get("Transform").getAsString();
        assertNotEquals("Vehicle", next);
        assertEquals(next, tank.computed().seats().get(1).transform);
        assertTrue(chat().stream().anyMatch(s -> s.contains(next)));
        aimAt("Vehicle", -0.8, 1, -1);
        key(GLFW.GLFW_KEY_E);
        assertEquals("Vehicle", tank.computed().seats().get(1).transform);

        // A bone named "turret" is registered with the model's animation processor only for the R
        // press below, then removed so it cannot affect later frames.
        var bones = ((GeoEntityRenderer<?>) mc.m_91290_().m_114382_(tank)).getGeoModel().getAnimationProcessor();
        bones.registerGeoBone(new GeoBone("turret", 0, 20, -4));             // the tank model's turret bone
        aimAt("Vehicle", 0, 1.5, 0);
        key(GLFW.GLFW_KEY_R);                                              // R on a pivot: the model bone's pivot
        bones.getRegisteredBones().remove("turret");
        // The bone pivot (0, 20, -4) becomes (0, 1.25, 0.25): 20/16 = 1.25, and -4/16 comes out
        // with its sign flipped.
        assertEquals(new Vec3(0, 1.25, 0.25), tank.computed().getTurretPos());
        assertVec(0, 1.25, 0.25, pack().get("TurretPos"));

        // Seat 0 sits at (0.8, 1, 0) in the Vehicle frame.
        aimAt("Vehicle", 0.8, 1, 0);
        key(GLFW.GLFW_KEY_DELETE);                                         // Delete on a seat removes it
        assertEquals(1, tank.computed().seats().size());
    }

    // ---- seat weapon screen ----

    @Test
    void tOnASeatOpensItsWeaponScreen() throws Exception {
        aimAt("Vehicle", 0.8, 1, 0);
        key(GLFW.GLFW_KEY_T);                     // the seat's last slot is armed, so an empty slot is added and focused
        SeatWeaponScreen screen = assertInstanceOf(SeatWeaponScreen.class, mc.f_91080_);
        assertEquals(List.of("Cannon", "NewWeapon"), ShotPosPersistence.seatWeaponSlots(TYPE, 0));
        List<EditBox> boxes = boxes(screen);
        // Index 4 is the Damage box; on the new empty slot it starts blank.
        assertEquals("", boxes.get(4).m_94155_());
        // ◀ steps back to the Cannon slot, which shows its stored Damage of 100.
        click(screen, "◀");
        assertEquals("100", boxes(screen).get(4).m_94155_());            // Damage
        type(screen, boxes(screen).get(4), "150");
        click(screen, "screen.sbw_addition.seat_weapon.apply");
        assertEquals(150, pack().getAsJsonObject("Weapons").getAsJsonObject("Cannon").get("Damage").getAsInt());
        // Apply updates both the pack file and the computed weapon the tank uses.
        assertEquals(150F, tank.computed().weapons().get("Cannon").getDamage());

        // ▶ returns to the NewWeapon slot, where 175 is typed but not applied before Copy opens
        // the picker.
        click(screen, "▶");
        type(screen, boxes(screen).get(4), "175");
        click(screen, "screen.sbw_addition.seat_weapon.copy");
        click(mc.f_91080_, "screen.sbw_addition.seat_weapon.picker.back");
        assertEquals("175", boxes(screen).get(4).m_94155_());             // Back keeps what was typed
        click(screen, "screen.sbw_addition.seat_weapon.copy");            // the Picker copies a preset into this slot
        Screen picker = assertInstanceOf(SeatWeaponScreen.Picker.class, mc.f_91080_);
        // Typing "cann" into the picker's only search box filters the presets; the entry whose
        // label ends in Cannon is then clicked.
        type(picker, boxes(picker).get(0), "cann");
        click(picker, widgets(picker).stream().filter(w -> w.m_6035_().getString().endsWith("Cannon")).findFirst().orElseThrow());
        assertSame(screen, mc.f_91080_);
        // Choosing a preset copies Cannon's values, Damage 150, into the NewWeapon slot,
        // overwriting the typed 175, and writes them to the pack.
        assertEquals("150", boxes(screen).get(4).m_94155_());
        assertEquals(150, pack().getAsJsonObject("Weapons").getAsJsonObject("NewWeapon").get("Damage").getAsInt());

        click(screen, "screen.sbw_addition.seat_weapon.add_slot");
        assertEquals(List.of("Cannon", "NewWeapon", "NewWeapon1"), ShotPosPersistence.seatWeaponSlots(TYPE, 0));
        // A render into a fresh GuiGraphics captures the drawn texts, so the status line can be
        // checked.
        GuiGraphics g = new GuiGraphics();
        screen.m_88315_(g, 0, 0, 0F);
        assertTrue(g.texts.contains("已提交服务端（由服务端鉴权并写入）"), g.texts.toString());   // the result, not the slot line
        click(screen, "screen.sbw_addition.seat_weapon.remove_slot");    // removes the slot shown, NewWeapon
        assertEquals(List.of("Cannon", "NewWeapon1"), ShotPosPersistence.seatWeaponSlots(TYPE, 0));
        assertFalse(pack().getAsJsonObject("Weapons").has("NewWeapon"));
        click(screen, "screen.sbw_addition.seat_weapon.done");
        assertNull(mc.f_91080_);

        aimAt("Barrel", 0.3, 0, 2);
        key(GLFW.GLFW_KEY_T);                     // T on a muzzle opens its seat's screen at that weapon
        assertInstanceOf(SeatWeaponScreen.class, mc.f_91080_);
        // The screen opens on the Cannon slot, whose Damage is still the applied 150.
        assertEquals("150", boxes(mc.f_91080_).get(4).m_94155_());
    }

    // ---- vehicle config screen ----

    @Test
    void tElsewhereOnTheVehicleOpensItsConfigScreen() throws Exception {
        // This point is on the tank's hitbox but away from every marker, so the renderer publishes
        // no aim while the crosshair hit is still the tank entity.
        look(world("Vehicle", 1.5, 0.2, -1.5));
        ExampleHost.renderFrame(1F);
        assertNull(WeaponShotPosDebugRenderer.aim());
        assertSame(tank, ((EntityHitResult) mc.f_91077_).m_82443_());
        key(GLFW.GLFW_KEY_T);
        VehicleConfigScreen screen = assertInstanceOf(VehicleConfigScreen.class, mc.f_91080_);
        // The field paths give the row order of the screen's edit boxes, so a path's index finds
        // its box.
        List<String> paths = ShotPosPersistence.readVehicleConfig(TYPE).stream().map(ShotPosPersistence.ConfigField::path).toList();
        assertEquals("200", boxes(screen).get(paths.indexOf("MaxHealth")).m_94155_());
        type(screen, boxes(screen).get(paths.indexOf("MaxHealth")), "250");
        // One wheel step per field is enough to scroll to the end of the list.
        for (int i = 0; i < paths.size(); i++) screen.m_6050_(200, 100, -1);   // wheel down to the engine rows
        List<EditBox> shown = boxes(screen).stream().filter(b -> b.f_93624_).toList();
        // After scrolling, the visible boxes are the last rows, so a field's index among them is
        // its index in paths minus the number of hidden rows.
        EditBox power = shown.get(paths.indexOf("EngineInfo.MaxPower") - (paths.size() - shown.size()));
        assertEquals("0.5", power.m_94155_());
        type(screen, power, "0.75");
        click(screen, "screen.sbw_addition.vehicle_config.apply");
        assertEquals(250, pack().get("MaxHealth").getAsDouble());
        assertEquals(0.75, pack().getAsJsonObject("EngineInfo").get("MaxPower").getAsDouble());
        // The applied values reach the live entity, not only the pack file.
        assertEquals(250F, tank.getMaxHealth());
        assertEquals(0.75F, tank.getMaxPower());

        type(screen, power, "9");
        // The 9 is typed but not applied; Reload discards it.
        click(screen, "screen.sbw_addition.vehicle_config.reload");      // Reload shows the stored values again
        assertEquals("0.75", power.m_94155_());
        click(screen, "screen.sbw_addition.vehicle_config.done");
        assertNull(mc.f_91080_);
    }

    // ---- hitbox editor ----

    @Test
    void fSelectsTheBoxUnderTheCrosshairThenMoveScaleRotateAndDamage() throws Exception {
        look(world("Vehicle", 1.2, 0.3, 0));
        ExampleHost.renderFrame(1F);
        key(GLFW.GLFW_KEY_F);
        assertEquals(ObbEditor.Mode.MOVE, ObbEditor.mode());
        assertEquals(0, ObbEditor.index());
        // In MOVE mode the drag moves the centre by the view's travel: 0.1 to 0.6 is +0.5 in Z, so
        // the centre goes from (0, 0.5, 0) to (0, 0.5, 0.5).
        drag(world("Vehicle", 0, 0.5, 0.1), world("Vehicle", 0, 0.5, 0.6));
        assertEquals(new Vec3(0, 0.5, 0.5), CustomData.VEHICLE_DATA.get(TYPE).getObb().get(0).getPosition());
        assertVec(0, 0.5, 0.5, obb(0).get("Position"));

        key(GLFW.GLFW_KEY_F);
        assertEquals(ObbEditor.Mode.SCALE, ObbEditor.mode());
        // The +Z face starts at 0.5 + 2 = 2.5 and moves by +0.4 to 2.9, while the -Z face stays at
        // -1.5, so half Z = (2.9 + 1.5) / 2 = 2.2 and centre Z = (2.9 - 1.5) / 2 = 0.7.
        drag(world("Vehicle", 0, 0.5, 2.55), world("Vehicle", 0, 0.5, 2.95));  // the +Z face, the -Z face stays
        assertVec(1.5, 0.5, 2.2, obb(0).get("Size"));
        assertVec(0, 0.5, 0.7, obb(0).get("Position"));

        key(GLFW.GLFW_KEY_F);
        assertEquals(ObbEditor.Mode.ROTATE, ObbEditor.mode());
        InputConstants.HELD_KEYS.add(GLFW.GLFW_KEY_LEFT_SHIFT);               // Shift snaps to 15°
        // The ring is centred on the moved box (Z 0.7). Turning from 45° to 76° is 31°, which
        // snaps to 30° and is stored as -30 about Y.
        drag(world("Vehicle", ringPoint(0.7, 45)), world("Vehicle", ringPoint(0.7, 76)));
        InputConstants.HELD_KEYS.clear();
        assertVec(0, -30, 0, obb(0).get("CustomRotate"));
        key(GLFW.GLFW_KEY_Q);                                                 // Q / E cycle the box's Rotation name
        assertEquals("Barrel", obb(0).get("Rotation").getAsString());
        key(GLFW.GLFW_KEY_E);
        assertEquals("Default", obb(0).get("Rotation").getAsString());
        key(GLFW.GLFW_KEY_F);
        assertEquals(ObbEditor.Mode.OFF, ObbEditor.mode());

        // The turret box's centre is (0, 0.2, 0) with half X 0.8, so X 0.5 is inside it and F
        // selects index 1.
        look(world("Turret", 0.5, 0.2, 0));                                   // the turret box: it has a part health
        ExampleHost.renderFrame(1F);
        key(GLFW.GLFW_KEY_F);
        assertEquals(1, ObbEditor.index());
        key(GLFW.GLFW_KEY_T);
        ObbDamageScreen screen = assertInstanceOf(ObbDamageScreen.class, mc.f_91080_);
        // The screen shows the box's damage rate, 1.00, and the Turret part health, 50, from the
        // pack.
        assertEquals(List.of("1.00", "50.00"), boxes(screen).stream().map(EditBox::m_94155_).toList());
        type(screen, boxes(screen).get(0), "0.5");
        type(screen, boxes(screen).get(1), "80");
        click(screen, "screen.sbw_addition.obb_damage.ok");
        assertNull(mc.f_91080_);
        assertEquals(0.5, obb(1).get("DamageRate").getAsDouble());
        assertEquals(80, obb(1).get("Health").getAsDouble());
        // The new rate reaches the damage bridge for box 1, and the health reaches the computed
        // PartHealth.
        assertEquals(0.5F, ObbDamageBridge.rateAt(tank, 1));
        assertEquals(80F, tank.computed().getPartHealth().getTurret());
    }

    // ---- editor state kept across drags, resets and applies ----

    @Test
    void rInScaleOrRotateModeRestoresTheSizeOrRotation() {
        look(world("Vehicle", 1.2, 0.3, 0));
        ExampleHost.renderFrame(1F);
        key(GLFW.GLFW_KEY_F);
        key(GLFW.GLFW_KEY_F);
        // Scale mode: the +Z face, at 2 on the unmoved box, is dragged 0.4 outward before R
        // restores the size.
        drag(world("Vehicle", 0, 0.5, 2.05), world("Vehicle", 0, 0.5, 2.45));
        key(GLFW.GLFW_KEY_R);
        // R restores the size from before the drag, in both the loaded data and the pack.
        assertEquals(new Vec3(1.5, 0.5, 2), CustomData.VEHICLE_DATA.get(TYPE).getObb().get(0).getSize());
        assertVec(1.5, 0.5, 2, obb(0).get("Size"));

        key(GLFW.GLFW_KEY_F);
        InputConstants.HELD_KEYS.add(GLFW.GLFW_KEY_LEFT_SHIFT);
        // The ring is centred at Z 0.2, where the scale drag above left the box centre.
        drag(world("Vehicle", ringPoint(0.2, 45)), world("Vehicle", ringPoint(0.2, 76)));
        InputConstants.HELD_KEYS.clear();
        key(GLFW.GLFW_KEY_R);
        // R in rotate mode leaves no rotation at all, not just the value from before the last
        // drag.
        assertEquals(Vec3.f_82478_, CustomData.VEHICLE_DATA.get(TYPE).getObb().get(0).getCustomRotate());
        assertVec(0, 0, 0, obb(0).get("CustomRotate"));
    }

    @Test
    void aSecondScaleDragStartsFromTheMovedFace() {
        // This test only checks files it reads through obb, which turns IO failures into
        // AssertionError, so no throws clause is needed.
        look(world("Vehicle", 1.2, 0.3, 0));
        ExampleHost.renderFrame(1F);
        key(GLFW.GLFW_KEY_F);
        key(GLFW.GLFW_KEY_F);
        drag(world("Vehicle", 0, 0.5, 2.05), world("Vehicle", 0, 0.5, 2.45));   // +Z face +0.4: half 2.2, centre 0.2
        drag(world("Vehicle", 0, 0.5, 2.45), world("Vehicle", 0, 0.5, 2.45));   // press and release without moving
        assertVec(1.5, 0.5, 2.2, obb(0).get("Size"));
        assertVec(0, 0.5, 0.2, obb(0).get("Position"));
    }

    @Test
    void appliedWeaponValuesAreUsedByTheNextShot() throws Exception {
        aimAt("Vehicle", 0.8, 1, 0);
        key(GLFW.GLFW_KEY_T);
        SeatWeaponScreen screen = assertInstanceOf(SeatWeaponScreen.class, mc.f_91080_);
        click(screen, "◀");
        // The server copy of the tank is fetched by the client copy's id; shots are fired on the
        // server.
        VehicleEntity serverTank = (VehicleEntity) ExampleHost.server.m_129783_().m_6815_(tank.m_19879_());
        ExampleHost.player.m_20329_(serverTank);
        assertEquals(100F, shot(serverTank));
        type(screen, boxes(screen).get(4), "150");                          // Damage
        click(screen, "screen.sbw_addition.seat_weapon.apply");
        // The tick lets the applied values reach the server before the second shot.
        ExampleHost.tick(1);
        assertEquals(150F, shot(serverTank));
    }

    @Test
    void aMovedBoxCentreIsSavedOncePerDragNotEveryFrame() throws Exception {
        look(world("Vehicle", 1.2, 0.3, 0));
        ExampleHost.renderFrame(1F);
        key(GLFW.GLFW_KEY_F);
        drag(world("Vehicle", 0, 0.5, 0.1), world("Vehicle", 0, 0.5, 0.6));
        assertVec(0, 0.5, 0.5, obb(0).get("Position"));
        // The pack is deleted after the one save, so any write during the frames below would
        // recreate it.
        Files.delete(packFile);
        aimAt("Vehicle", 0, 0.5, 0.5);
        ExampleHost.renderFrame(1F);
        assertFalse(Files.exists(packFile), "frames after the drag must not write the pack again");

        // R in MOVE mode puts the centre back to (0, 0.5, 0), and a later frame does not undo it.
        key(GLFW.GLFW_KEY_R);                                              // R in MOVE mode, and it stays
        ExampleHost.renderFrame(1F);
        assertEquals(new Vec3(0, 0.5, 0), CustomData.VEHICLE_DATA.get(TYPE).getObb().get(0).getPosition());
    }

    // ---- helpers ----

    /** The player fires the tank's gun; the damage of the projectile it spawned. */
    private static float shot(VehicleEntity serverTank) {
        // The assertion requires the shot to succeed; the loop then keeps the last
        // ProjectileEntity in the level's entity iteration, which the test takes as the one just
        // spawned.
        assertTrue(serverTank.vehicleShoot(ExampleHost.player));
        ProjectileEntity last = null;
        for (var e : ExampleHost.server.m_129783_().m_8583_()) if (e instanceof ProjectileEntity p) last = p;
        return last.getDamage();
    }

    /**
     * Moves the camera to a world position and resets both view angles to 0.
     */
    private void camera(double x, double y, double z) {
        mc.f_91063_.m_109153_().m_90584_(new Vec3(x, y, z));
        mc.f_91063_.m_109153_().m_90572_(0, 0);
    }

    private void look(Vec3 target) {
        // The angles come from the offset d to the target: the heading is -atan2(dx, dz) and the
        // elevation is -atan2(dy, horizontal distance). A target straight along +Z gives (0, 0),
        // and one straight along +X gives a heading of -90.
        Vec3 d = target.m_82546_(mc.f_91063_.m_109153_().m_90583_());
        mc.f_91063_.m_109153_().m_90572_((float) -Math.toDegrees(Math.atan2(d.f_82479_, d.f_82481_)),
                (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.hypot(d.f_82479_, d.f_82481_))));
    }

    private Vec3 world(String transform, double x, double y, double z) {
        // w = 1 makes the frame's translation apply, so the result is a position, not a direction;
        // the matrix is taken at partial tick 1, the same as the rendered frames.
        Vector4d w = tank.getTransformFromString(transform, 1F).transform(new Vector4d(x, y, z, 1));
        return new Vec3(w.x, w.y, w.z);
    }

    private Vec3 world(String transform, Vec3 local) {
        return world(transform, local.f_82479_, local.f_82480_, local.f_82481_);
    }

    /** A point on the box's Y ring (centre (0, 0.5, cz) in the vehicle's frame) at an angle from +X toward +Z. */
    private Vec3 ringPoint(double cz, double degrees) {
        // The ring radius depends on the distance from the camera to the ring centre, so the
        // radius is asked from the renderer rather than fixed. The point returned is in the
        // vehicle frame, and callers pass it through world("Vehicle", ...).
        double r = WeaponShotPosDebugRenderer.ringRadius(world("Vehicle", 0, 0.5, cz), mc.f_91063_.m_109153_().m_90583_());
        return new Vec3(r * Math.cos(Math.toRadians(degrees)), 0.5, cz + r * Math.sin(Math.toRadians(degrees)));
    }

    private WeaponShotPosDebugRenderer.Aim aimAt(String transform, double x, double y, double z) {
        return aimAt(transform, new Vec3(x, y, z));
    }

    private WeaponShotPosDebugRenderer.Aim aimAt(String transform, Vec3 local) {
        // One frame after the look lets the renderer recompute which marker is nearest the view
        // ray; the result is null if none is.
        look(world(transform, local));
        ExampleHost.renderFrame(1F);
        return WeaponShotPosDebugRenderer.aim();
    }

    private static void mouse(int button, int action) {
        // Button 0 is left and 1 is right; action 1 is a press and 0 a release, as in GLFW.
        MinecraftForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(button, action, 0));
    }

    /** Press the left button with the view on one point, move the view to another (a frame), release. */
    private void drag(Vec3 from, Vec3 to) {
        // The frame before the press is needed: the press grabs whatever handle the last frame
        // found under the crosshair.
        look(from);
        ExampleHost.renderFrame(1F);
        mouse(0, 1);
        assertTrue(ShotPosEditor.isDragging(), "a handle is under the crosshair");
        look(to);
        // The frame between press and release is where the editor moves the handle to the new view
        // ray.
        ExampleHost.renderFrame(1F);
        mouse(0, 0);
        // The tick after the release lets the save reach the server.
        ExampleHost.tick(1);
    }

    /** A key press, the tick that handles it and the next one (which shows the server's answer in chat). */
    private void key(int glfwKey) {
        ExampleHost.pressKey(glfwKey, false);
        // Two ticks: the first handles the key, the second shows the server's answer in chat.
        ExampleHost.tick(2);
    }

    private static void assertVec(double x, double y, double z, JsonElement json) {
        var a = json.getAsJsonArray();
        // A tolerance of 1e-6 absorbs rounding in values such as 0.7 that went through the
        // transforms; the JSON text is the failure message.
        assertArrayEquals(new double[]{x, y, z}, new double[]{a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble()}, 1e-6, json.toString());
    }

    private List<String> chat() {
        // Reads the messages the client player received, as plain strings.
        return mc.f_91074_.messages.stream().map(Component::getString).toList();
    }

    private JsonObject pack() throws Exception {
        // Parses the file freshly on each call, so every assertion sees what is on disk at that
        // moment.
        return JsonParser.parseString(Files.readString(packFile)).getAsJsonObject();
    }

    private JsonObject obb(int i) {
        // Wraps the checked exceptions from pack(), so tests without a throws clause can call
        // this.
        try {
            return pack().getAsJsonArray("OBB").get(i).getAsJsonObject();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<JsonElement> muzzles() throws Exception {
        // Path to the Cannon's muzzle positions in the pack file.
        return pack().getAsJsonObject("Weapons").getAsJsonObject("Cannon").getAsJsonObject("ShootPos")
                .getAsJsonArray("Positions").asList();
    }

    private static List<AbstractWidget> widgets(Screen screen) {
        // Only AbstractWidget children are kept, which are the ones with a message and bounds to
        // click.
        return screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast).toList();
    }

    private static List<EditBox> boxes(Screen screen) {
        // Boxes are returned in the order the screen added them; the index-based lookups in the
        // tests rely on that order.
        return screen.children().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
    }

    /** Clicks the widget labelled with that text or translation key. */
    private static void click(Screen screen, String label) {
        // A translatable component falls back to the key itself when no translation is found, so
        // plain labels such as ◀ also match.
        String text = Component.m_237115_(label).getString();
        click(screen, widgets(screen).stream().filter(w -> w.m_6035_().getString().equals(text)).findFirst().orElseThrow());
    }

    private static void click(Screen screen, AbstractWidget w) {
        // Clicks the widget's centre with the left button; the assertion fails if the screen does
        // not take the click.
        assertTrue(screen.mouseClicked(w.m_252754_() + w.m_5711_() / 2.0, w.m_252907_() + w.m_93694_() / 2.0, 0));
    }

    /** Clicks into the box, clears it (End, Backspace) and types the text. */
    private static void type(Screen screen, EditBox box, String text) {
        // The click focuses the box. End then moves the cursor to the end, and one Backspace per
        // character empties the box before typing.
        click(screen, box);
        screen.m_7933_(GLFW.GLFW_KEY_END, 0, 0);
        for (int i = box.m_94155_().length(); i > 0; i--) screen.m_7933_(GLFW.GLFW_KEY_BACKSPACE, 0, 0);
        for (char c : text.toCharArray()) screen.m_5534_(c, 0);
    }
}
