package LOL_141.sbw_addition.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import LOL_141.sbw_addition.TestGame;
import LOL_141.sbw_addition.network.NetworkHandler;
import LOL_141.sbw_addition.network.ShotPosPackets;

import com.atsuishio.superbwarfare.data.CustomData;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import example.ExampleHost;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Position editor, server side: edits and structure operations saved into the world's sbw_shotpos datapack. */
class ShotPosPersistenceTest {

    private static final String VEHICLE = """
            {"MaxHealth": 300, "MaxEnergy": 1000, "TurretPos": [0, 2, 0], "EngineType": "Track",
             "EngineInfo": {"MaxPower": 0.5, "SteeringSpeed": 2.0, "Sound": {"Id": "x"}},
             "Seats": [
               {"Transform": "Vehicle", "Position": [0, 1, 0], "Weapons": ["Cannon", "MG"],
                "CameraPos": {"Transform": "Turret", "Position": [0, 3, -1]}},
               {"Transform": "Vehicle", "Position": [0.5, 1, -1], "Weapons": ["Coax"]}],
             "Weapons": {
               "Cannon": {"Damage": 200, "ShootPos": {"Transform": "Barrel", "Positions": [[0, 0, 4]], "Directions": ["Barrel"]}},
               "MG": {"Damage": 8, "ShootPos": {"Transform": "Turret", "Positions": [[0.5, 0, 1], [-0.5, 0, 1]]}},
               "Coax": {"Damage": 5}},
             "OBB": [{"Part": "Body", "Transform": "Vehicle", "Position": [0, 1, 0], "Size": [2, 1, 3], "DamageRate": 1.0}]}
            """;

    private static Path world;

    /** A world whose datapack "vehicles" holds data/sbwtest/sbw/vehicles/<name>.json, started with the local player in. */
    private static ServerPlayer open(String... names) throws Exception {
        TestGame.boot();
        ExampleHost.stopServer();
        world = Files.createTempDirectory("sbw-world-");
        Path pack = world.resolve("datapacks").resolve("vehicles");
        Files.createDirectories(pack.resolve("data/sbwtest/sbw/vehicles"));
        Files.writeString(pack.resolve("pack.mcmeta"), "{\"pack\":{\"pack_format\":15,\"description\":\"t\"}}");
        for (String name : names) Files.writeString(pack.resolve("data/sbwtest/sbw/vehicles/" + name + ".json"), VEHICLE);
        ExampleHost.startServer(world);
        return ExampleHost.login();
    }

    private static JsonObject packJson(String name) throws Exception {
        Path f = world.resolve("datapacks/sbw_shotpos/data/sbwtest/sbw/vehicles/" + name + ".json");
        return JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String lastResult(ServerPlayer p) {
        List<Object> sent = SimpleChannel.SENT.getOrDefault(p, List.of());
        for (int i = sent.size() - 1; i >= 0; i--) if (sent.get(i) instanceof ShotPosPackets.Result r) return r.message;
        return null;
    }

    /** Lines the client queued for its chat since the last call. */
    private static List<String> chat() {
        List<String> out = new ArrayList<>();
        for (String l; (l = ShotPosPersistence.pollPendingChat()) != null; ) out.add(l);
        return out;
    }

    @AfterEach
    void cleanUp() throws Exception {
        ShotPosSession.EDITS.clear();
        chat();
        Files.deleteIfExists(Path.of("config/sbw_addition/shotpos_export.json"));
    }

    @Test
    void savedEditsAreWrittenIntoTheWorldPackAndReloaded() throws Exception {
        ServerPlayer me = open("edit_tank");
        ServerPlayer other = ExampleHost.server.addPlayer(new GameProfile(UUID.randomUUID(), "Other"));
        String id = "sbwtest:edit_tank";
        ShotPosSession.EDITS.put(id + "|Weapons.Cannon.ShootPos.Positions[0]", new Vec3(0, 0.5, 4.5));
        ShotPosSession.EDITS.put(id + "|Seats[1].Position", new Vec3(0.75, 1, -1.25));
        ShotPosSession.EDITS.put(id + "|OBB[0].Position", new Vec3(9, 9, 9));

        ShotPosPersistence.save(id, ShotPosSession.EDITS, true);

        assertTrue(Files.isRegularFile(world.resolve("datapacks/sbw_shotpos/pack.mcmeta")));
        JsonObject doc = packJson("edit_tank");
        assertEquals("[0.0,0.5,4.5]", doc.getAsJsonObject("Weapons").getAsJsonObject("Cannon")
                .getAsJsonObject("ShootPos").get("Positions").getAsJsonArray().get(0).toString());
        assertEquals("[0,1,0]", doc.getAsJsonArray("OBB").get(0).getAsJsonObject().get("Position").toString());
        assertEquals(300, doc.get("MaxHealth").getAsInt());
        DefaultVehicleData data = CustomData.VEHICLE_DATA.get(id);
        assertEquals(new Vec3(0, 0.5, 4.5), data.weapons().get("Cannon").getShootPos().getPositions().get(0));
        assertEquals(new Vec3(0.75, 1, -1.25), data.seats().get(1).getPosition());
        assertEquals("服务端已写入数据包 ✔ 1 辆", lastResult(me));
        assertEquals("服务端已写入数据包 ✔ 1 辆", lastResult(other));
        assertTrue(chat().contains("服务端已写入数据包 ✔ 1 辆"));
        String export = Files.readString(Path.of("config/sbw_addition/shotpos_export.json"));
        assertTrue(export.contains("\"jsonPath\": \"Seats[1].Position\""), export);
        assertFalse(export.contains("OBB["), export);
    }

    @Test
    void editsThatFindNoPathAreReportedPerVehicleTriggerFirst() throws Exception {
        ServerPlayer me = open("miss_car", "miss_tank");
        ShotPosSession.EDITS.put("sbwtest:miss_car|Weapons.Coax.ShootPos.Positions[0]", new Vec3(1, 1, 1));
        ShotPosSession.EDITS.put("sbwtest:miss_tank|Seats[0].Position", new Vec3(0, 2, 0));
        ShotPosSession.EDITS.put("sbwtest:miss_tank|Seats[7].Position", new Vec3(0, 2, 0));
        ShotPosPersistence.save("sbwtest:miss_tank", ShotPosSession.EDITS, true);
        assertEquals("⚠ 服务端写数据包有异常：miss_tank（1 条改动打不上补丁）、miss_car（1 条改动全部打不上补丁，可能是 Template 继承）",
                lastResult(me));
        assertEquals("[0.0,2.0,0.0]", seat(packJson("miss_tank"), 0).get("Position").toString());
        assertFalse(Files.exists(world.resolve("datapacks/sbw_shotpos/data/sbwtest/sbw/vehicles/miss_car.json")));

        ShotPosPackets.EditBatch bad = new ShotPosPackets.EditBatch();
        bad.typeId = "sbwtest:miss_tank";
        bad.payload = "{not json";
        NetworkHandler.sendToServer(bad);
        assertEquals("改动数据解析失败", lastResult(me));
    }

    @Test
    void aPlayerWithoutPermissionIsRefusedAndNothingIsWritten() throws Exception {
        ServerPlayer me = open("deny_tank");
        ServerPlayer guest = ExampleHost.server.addPlayer(new GameProfile(UUID.randomUUID(), "Guest"));
        String id = "sbwtest:deny_tank";
        SimpleChannel.localPlayer = guest; // the client now speaks for a level-0 player who does not own the world
        try {
            ShotPosSession.EDITS.put(id + "|Seats[0].Position", new Vec3(1, 1, 1));
            ShotPosPersistence.save(id, ShotPosSession.EDITS, true);
            assertEquals("只有管理员（2 级权限）才能修改载具数据", lastResult(guest));
            ShotPosPersistence.requestOp("insert", id, "Seats[0].Position", "Vehicle", "seat", null);
            ShotPosPersistence.insert(id, "Seats[0].Position", "Vehicle", new Vec3(1, 1, 1));   // the client's own call is sent too
            assertEquals(3, SimpleChannel.SENT.get(guest).stream().filter(m -> m instanceof ShotPosPackets.Result).count());
            assertFalse(Files.exists(world.resolve("datapacks/sbw_shotpos")));
            assertEquals(null, lastResult(me));

            guest.permissionLevel = 2;
            ShotPosPersistence.setSeatTransform(id, 0, "Turret");
            assertEquals("座位 1 的枢轴点 → Turret", lastResult(guest));
            assertEquals("Turret", packJson("deny_tank").getAsJsonArray("Seats").get(0).getAsJsonObject().get("Transform").getAsString());
        } finally {
            SimpleChannel.localPlayer = me;
        }
    }

    private static JsonObject seat(JsonObject doc, int i) {
        return doc.getAsJsonArray("Seats").get(i).getAsJsonObject();
    }

    private static JsonObject weapon(JsonObject doc, String name) {
        return doc.getAsJsonObject("Weapons").getAsJsonObject(name);
    }

    @Test
    void insertAndDeleteMuzzlesSeatsAndCameras() throws Exception {
        ServerPlayer me = open("ops_tank");
        String id = "sbwtest:ops_tank";
        ShotPosPersistence.requestOp("insert", id, "Weapons.MG.ShootPos.Positions[0]", "Turret", "MG", new Vec3(0.5, 0, 1));
        assertTrue(lastResult(me).startsWith("已给 MG 新增炮口 #1"), lastResult(me));
        ShotPosPersistence.requestOp("insert", id, "Seats[0].Position", "Vehicle", "seat", new Vec3(0, 1, 0));
        ShotPosPersistence.requestOp("delete", id, "Seats[0].Position", null, "seat", null);
        ShotPosPersistence.requestOp("delete", id, "Weapons.Cannon.ShootPos.Positions[0]", null, "Cannon", null);
        assertTrue(lastResult(me).startsWith("已删除武器 Cannon，并从 1 个座位"), lastResult(me));
        ShotPosPersistence.requestOp("insert", id, "Weapons.Coax.ShootPos.Positions[0]", "Barrel", "Coax", new Vec3(1, 2, 3));
        ShotPosPersistence.requestOp("delete", id, "Seats[0].CameraPos.Position", null, "camera", null);
        assertTrue(lastResult(me).startsWith("已删除 座位 1 的整个相机"), lastResult(me));
        ShotPosPersistence.delete(id, "Seats[5].Position");              // called on the client, sent with its path
        assertEquals("座位下标越界", lastResult(me));

        JsonObject doc = packJson("ops_tank");
        assertEquals("[[0.5,0,1],[0.5,0,1.5],[-0.5,0,1]]", weapon(doc, "MG").getAsJsonObject("ShootPos").get("Positions").toString());
        assertEquals(2, doc.getAsJsonArray("Seats").size());
        assertEquals("[0,1,0.5]", seat(doc, 0).get("Position").toString()); // the copy took the deleted original's place
        assertEquals("[\"MG\"]", seat(doc, 0).get("Weapons").toString());
        assertFalse(seat(doc, 0).has("CameraPos"));
        assertFalse(doc.getAsJsonObject("Weapons").has("Cannon"));
        assertEquals("{\"Transform\":\"Barrel\",\"Positions\":[[1.0,2.0,3.0],[1.0,2.0,3.5]],\"Directions\":[\"Barrel\",\"Barrel\"]}",
                weapon(doc, "Coax").get("ShootPos").toString());
        DefaultVehicleData data = CustomData.VEHICLE_DATA.get(id);
        assertEquals(3, data.weapons().get("MG").getShootPos().getPositions().size());
        assertEquals(2, data.weapons().get("Coax").getShootPos().getPositions().size());
        assertEquals(null, data.seats().get(0).getCameraPos());
        try (var backups = Files.list(world.resolve("datapacks/sbw_shotpos_backup"))) {
            assertTrue(backups.findAny().isPresent());
        }
    }

    @Test
    void seatAndWeaponOperations() throws Exception {
        ServerPlayer me = open("seat_tank");
        String id = "sbwtest:seat_tank";
        ShotPosPersistence.requestOp("addSeat", id, "TurretPos", "Turret", "炮塔", new Vec3(0, 2, 0));
        assertTrue(lastResult(me).startsWith("已新增座位 3：枢轴 Turret"), lastResult(me));
        ShotPosPersistence.setSeatTransform(id, 2, "Barrel");
        ShotPosPersistence.resetSeatCamera(id, 1);
        assertTrue(lastResult(me).startsWith("座位 2 的相机已重置到座位上方 1.61 格"), lastResult(me));
        ShotPosPersistence.addSeatWeapon(id, 1);
        JsonObject entry = JsonParser.parseString("{\"Damage\": 30, \"RPM\": 120}").getAsJsonObject();
        ShotPosPersistence.saveWeaponEntry(id, "NewWeapon", entry);
        assertEquals("已保存武器槽 NewWeapon", lastResult(me));
        ShotPosPersistence.removeSeatWeapon(id, 0, "MG");
        assertTrue(lastResult(me).startsWith("已删除座位 1 的武器槽 MG（剩 1 个）"), lastResult(me));

        JsonObject doc = packJson("seat_tank");
        assertEquals("{\"Transform\":\"Barrel\",\"Position\":[0.0,0.0,0.0]}", seat(doc, 2).toString());
        JsonObject camera = seat(doc, 1).getAsJsonObject("CameraPos").deepCopy();
        assertEquals(2.61, camera.remove("Position").getAsJsonArray().get(1).getAsDouble(), 1e-9);
        assertEquals("{\"Transform\":\"Vehicle\",\"UseFixedCameraPos\":true,\"UseSimulate3P\":false}", camera.toString());
        assertEquals("[\"Coax\",\"NewWeapon\"]", seat(doc, 1).get("Weapons").toString());
        assertEquals("[\"Cannon\"]", seat(doc, 0).get("Weapons").toString());
        assertEquals(entry, weapon(doc, "NewWeapon"));
        assertFalse(doc.getAsJsonObject("Weapons").has("MG"));
        DefaultVehicleData data = CustomData.VEHICLE_DATA.get(id);
        assertEquals("Barrel", data.seats().get(2).transform);
        assertEquals(30, data.weapons().get("NewWeapon").getDamage());
        assertEquals(List.of("Coax", "NewWeapon"), data.seats().get(1).getWeapons());
        ShotPosPersistence.requestOp("addSeat", id, null, null, null, null);   // Insert with no marker aimed: no binding
        assertTrue(lastResult(me).startsWith("已新增座位 4：枢轴 Vehicle · 局部 (0,0,0)；拖动调整"), lastResult(me));
        ShotPosPersistence.addSeat(id, "Turret", "炮塔");
        assertTrue(lastResult(me).startsWith("已新增座位 5：枢轴 Turret · 局部 (0,0,0)（已绑定到 炮塔）"), lastResult(me));
    }

    @Test
    void vehicleConfigObbFieldsAndAnUnknownOperation() throws Exception {
        ServerPlayer me = open("cfg_tank");
        String id = "sbwtest:cfg_tank";
        Map<String, String> edits = new LinkedHashMap<>();
        edits.put("MaxHealth", "450");
        edits.put("MaxEnergy", "2.6");
        edits.put("TurretPos", "0, 2.5, 0");
        edits.put("EngineInfo.SteeringSpeed", "3.5");
        edits.put("Nope", "1");
        ShotPosPersistence.saveVehicleConfig(id, edits);
        assertEquals("已保存车辆参数 4 项（失败：Nope）", lastResult(me));
        ShotPosPersistence.saveObbField(id, 0, "Position", new Vec3(0, 1.5, 0.25));
        ShotPosPersistence.saveObbNumberField(id, 0, "DamageRate", 0.5);
        ShotPosPersistence.saveObbStringField(id, 0, "Part", "Turret");
        ShotPosPersistence.saveObbNumberField(id, 3, "DamageRate", 2);
        assertEquals("OBB[3].DamageRate 写入失败", lastResult(me));
        ShotPosPersistence.requestOp("explode", id, "Seats[0].Position", null, null, null);
        assertEquals("未知操作：explode", lastResult(me));

        JsonObject doc = packJson("cfg_tank");
        assertEquals("450.0", doc.get("MaxHealth").toString());
        assertEquals("3", doc.get("MaxEnergy").toString());
        assertEquals("[0,2.5,0]", doc.get("TurretPos").toString());
        assertEquals("3.5", doc.getAsJsonObject("EngineInfo").get("SteeringSpeed").toString());
        assertEquals("{\"Part\":\"Turret\",\"Transform\":\"Vehicle\",\"Position\":[0.0,1.5,0.25],\"Size\":[2,1,3],\"DamageRate\":0.5}",
                doc.getAsJsonArray("OBB").get(0).toString());
        DefaultVehicleData data = CustomData.VEHICLE_DATA.get(id);
        assertEquals(450, data.getMaxHealth());
        assertEquals(new Vec3(0, 2.5, 0), data.getTurretPos());
        assertEquals(new Vec3(0, 1.5, 0.25), data.getObb().get(0).getPosition());
    }

    @Test
    void theScreensReadTheVehicleAndItsWeapons() throws Exception {
        open("read_tank", "read_car");
        String id = "sbwtest:read_tank";
        List<ShotPosPersistence.ConfigField> fields = ShotPosPersistence.readVehicleConfig(id);
        ShotPosPersistence.ConfigField health = fields.stream().filter(f -> f.path().equals("MaxHealth")).findFirst().orElseThrow();
        assertEquals("300", health.value());
        assertFalse(health.label().startsWith("cfg."), health.label());
        assertTrue(fields.stream().anyMatch(f -> f.path().equals("EngineInfo.SteeringSpeed") && f.value().equals("2.0")));
        assertTrue(fields.stream().anyMatch(f -> f.path().equals("EngineInfo.MaxPower") && f.label().equals("MaxPower")));
        assertFalse(fields.stream().anyMatch(f -> f.path().equals("EngineInfo.Sound")));

        assertEquals(List.of("Cannon", "MG"), ShotPosPersistence.seatWeaponSlots(id, 0));
        assertEquals(1, ShotPosPersistence.seatOfWeapon(id, "Coax"));
        assertEquals(-1, ShotPosPersistence.seatOfWeapon(id, "Nope"));
        assertEquals(200, ShotPosPersistence.readWeaponEntry(id, "Cannon").get("Damage").getAsInt());
        assertEquals(0, ShotPosPersistence.readWeaponEntry(id, "Nope").size());
        List<String> presets = ShotPosPersistence.weaponPresets(id).stream().map(ShotPosPersistence.WeaponPreset::label).toList();
        assertEquals(List.of("Cannon", "Coax", "MG", "sbwtest:read_car / Cannon", "sbwtest:read_car / Coax", "sbwtest:read_car / MG"),
                presets.subList(0, 6));
    }

    @Test
    void exportJsonWritesThePatchedFileFlatOrNestedWithOneBackup() throws Exception {
        open("export_tank");
        String id = "sbwtest:export_tank";
        Path root = Files.createTempDirectory("sbw-export-");
        Path flat = root.resolve("sbwtest.export_tank.json");
        Files.writeString(flat, "{\"old\": true}");
        try {
            DevDebugConfig.set("developerDebug", true);
            DevDebugConfig.set("exportFlat", true);
            DevDebugConfig.setString("exportPath", root.toString());
            ShotPosSession.EDITS.put(id + "|Seats[0].Position", new Vec3(0, 1.25, 0));
            ShotPosPersistence.save(id, ShotPosSession.EDITS, true); // exportJson still off: the pack only
            assertEquals("{\"old\": true}", Files.readString(flat));
            DevDebugConfig.set("exportJson", true);
            ShotPosPersistence.save(id, ShotPosSession.EDITS, true);
            ShotPosSession.EDITS.put(id + "|Seats[0].Position", new Vec3(0, 1.5, 0));
            ShotPosPersistence.save(id, ShotPosSession.EDITS, true);
            assertEquals(packJson("export_tank"), JsonParser.parseString(Files.readString(flat)));
            assertEquals("{\"old\": true}", Files.readString(root.resolve("sbwtest.export_tank.json.bak")));

            DevDebugConfig.set("exportFlat", false);
            ShotPosPersistence.saveObbNumberField(id, 0, "DamageRate", 0.75);
            Path nested = root.resolve("sbwtest/sbw/vehicles/export_tank.json");
            assertEquals(packJson("export_tank"), JsonParser.parseString(Files.readString(nested)));
            assertFalse(Files.exists(root.resolve("sbwtest/sbw/vehicles/export_tank.json.bak")));
        } finally {
            DevDebugConfig.set("developerDebug", false);
            DevDebugConfig.set("exportJson", false);
            DevDebugConfig.set("exportFlat", false);
            DevDebugConfig.setString("exportPath", new DevDebugConfig.Data().exportPath);
        }
    }
}
