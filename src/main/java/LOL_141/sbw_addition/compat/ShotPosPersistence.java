/*
 * Persists in-game edits to vehicle data: shoot positions, seats, seat cameras, weapon entries,
 * OBB fields and typed or engine parameters. Each edit patches a cached copy of the vehicle's
 * JSON, and that copy is written into the world's sbw_shotpos datapack, which is then reloaded.
 * Public entry points check isOnServer. Outside runOnServer they pack the operation into an
 * OpRequest or EditBatch for the server; inside it, the thread-local override makes the same
 * methods write directly. Every write goes through ensureDoc, which keeps one JsonObject per
 * vehicle in DOCS so successive edits pile up on the same document, and through writePackFile.
 * Structural edits first replay pending coordinate edits and take a timestamped backup.
 * commitStructure then writes, reloads on the server thread and runs diagnostics. The volatile
 * status string and the PENDING_CHAT queue carry outcomes back to the UI.
 */
package LOL_141.sbw_addition.compat;

import LOL_141.sbw_addition.network.NetworkHandler;
import LOL_141.sbw_addition.network.ShotPosPackets;

import com.atsuishio.superbwarfare.data.CustomData;
import com.atsuishio.superbwarfare.data.DataLoader;
import com.atsuishio.superbwarfare.data.gun.DefaultGunData;
import com.atsuishio.superbwarfare.data.gun.GunData;
import com.atsuishio.superbwarfare.data.gun.GunProp;
import com.atsuishio.superbwarfare.data.gun.ShootPos;
import com.atsuishio.superbwarfare.data.vehicle.DefaultVehicleData;
import com.atsuishio.superbwarfare.data.vehicle.subdata.CameraPos;
import com.atsuishio.superbwarfare.data.vehicle.subdata.SeatInfo;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 调参落盘：把编辑以“最小补丁”（原样复制载具 JSON，只改被编辑的路径）写进存档的
 * {@code sbw_shotpos} 数据包并重载；同时导出一份到 <code>config/sbw_addition/shotpos_export.json</code>。
 * 客户端不直接写存档，而是把操作提交给服务端执行。
 */
public final class ShotPosPersistence {

    private static final Logger LOGGER = LogManager.getLogger("vehicle-addition.shotpos");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    /** 存档 datapacks 下覆盖数据包的目录名。 */
    public static final String PACK_NAME = "sbw_shotpos";
    /**
     * Rewritten into pack.mcmeta on every writePackFile call. The pack folder therefore regains a
     * valid metadata file even if only the vehicle JSON survived. The pack_format value is fixed
     * text and is never computed.
     */
    private static final String PACK_META =
            "{\n  \"pack\": {\n    \"pack_format\": 15,\n    \"description\": \"vehicle-addition ShotPos 调参覆盖（游戏内自动生成，删掉即回退）\"\n  }\n}\n";

    /** 每台车的载具 JSON 缓存（首次读自原始资源，之后就地打补丁）。 */
    private static final Map<String, JsonObject> DOCS = new HashMap<>();

    /** 最近一次落盘的状态，供开发者调试展示。 */
    private static volatile String status = "尚未写入";

    /**
     * 服务线程覆盖：仅在 {@link #runOnServer} 期间、只对运行它的线程设置，令编辑器核心逻辑
     * （{@link #insert}/{@link #delete} → {@link #structural} 等）直接改写存档数据包，而不是再转发 {@code OpRequest}。
     */
    private static final ThreadLocal<MinecraftServer> serverOverride = new ThreadLocal<>();

    /** 客户端已加载实体的来源（诊断用，由客户端注入；默认无）。 */
    private static volatile Supplier<Iterable<? extends Entity>> clientEntities = () -> null;

    public static void setClientEntitySource(Supplier<Iterable<? extends Entity>> source) {
        // A null source is replaced by a supplier that yields null, so diagnose's client column
        // prints "客户端=-" instead of failing on a missing supplier.
        clientEntities = source == null ? (() -> null) : source;
    }

    /**
     * 当前上下文的存档服务端：{@link #runOnServer} 的覆盖优先，否则取 {@code getCurrentServer()}；
     * 取不到（如连着专服的客户端）返回 null。
     */
    private static net.minecraft.server.MinecraftServer currentServer() {
        // 服务线程覆盖优先
        if (serverOverride.get() != null) return serverOverride.get();
        // Any Throwable from the lifecycle hook is swallowed and reported as null. Every caller
        // treats null as "no server save available" and either submits a request or returns a
        // multiplayer failure message.
        try {
            return net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 在给定的服务端上下文执行任务。finally 恢复原值以支持嵌套调用。
     */
    public static void runOnServer(net.minecraft.server.MinecraftServer server, Runnable task) {
        // The previous value is kept so that nested runOnServer calls on one thread restore the
        // outer server when they finish. If the inner call cleared the override instead, the rest
        // of the outer task would see isOnServer() false and start sending OpRequests to itself.
        net.minecraft.server.MinecraftServer prev = serverOverride.get();
        serverOverride.set(server);
        try {
            task.run();
        } finally {
            serverOverride.set(prev);
        }
    }

    /**
     * Only static members exist, so instances are never created.
     */
    private ShotPosPersistence() {
    }

    /** 最近一次落盘状态（供开发者调试展示）。 */
    public static String status() {
        return status;
    }

    /** 标记本次未落盘（落盘开关关闭）。 */
    public static void markSkipped() {
        // Only the shared status text changes; the next save, request or server result overwrites
        // it again.
        status = "落盘已关闭（设置里开启后再编辑）";
    }

    // ============== 服务端结构操作：结果带回 ==============
    /** 结构操作的执行结果。 */
    public record OpResult(boolean ok, String message) {
        static OpResult fail(String message) {
            return new OpResult(false, message);
        }

        static OpResult ok(String message) {
            return new OpResult(true, message);
        }
    }

    /**
     * A concurrent FIFO queue: lines are added by queueChat, including from reload callbacks run
     * through server.execute, and removed one at a time by pollPendingChat, with no extra locking
     * between the two sides.
     */
    private static final java.util.concurrent.ConcurrentLinkedQueue<String> PENDING_CHAT =
            new java.util.concurrent.ConcurrentLinkedQueue<>();

    /** 取出一条待在聊天栏显示的行。 */
    public static String pollPendingChat() {
        // Returns null once the queue is empty, so a caller drains it by polling until null.
        return PENDING_CHAT.poll();
    }

    /** 进队聊天栏 + 控制台留底（控制台始终有，便于事后查）。 */
    private static void queueChat(String line) {
        // Every chat line is also logged at info level, so the message survives even if nothing
        // ever polls the queue.
        PENDING_CHAT.add(line);
        LOGGER.info("[ShotPos][聊天] {}", line);
    }

    /** 覆盖文件 / 数据包选中状态 / 资源来源 / 全局数据 / 实体两侧的诊断，详情写日志并返回摘要。 */
    public static String diagnose(String typeId, String phase) {
        // Without a reachable server there is no world folder or resource manager to inspect, so
        // the method returns a short summary before touching any file.
        MinecraftServer server = currentServer();
        if (server == null) {
            LOGGER.info("[诊断][{}] 多人模式：没有服务端存档访问权限", phase);
            return "诊断：多人模式（无服务端存档权限）";
        }
        // A null result means the id text could not be parsed, and nothing further can be
        // resolved.
        ResourceLocation id = ResourceLocation.m_135820_(typeId);
        if (id == null) {
            return "诊断：载具 id 解析失败";
        }
        // ① 写入目标文件：存在 / 大小 / 修改时间
        Path packDir = server.m_129843_(LevelResource.f_78180_).resolve(PACK_NAME);
        // Mirrors the layout writePackFile uses: <pack>/data/<namespace>/sbw/vehicles/<path>.json.
        // For example, "ns:tank" maps to data/ns/sbw/vehicles/tank.json.
        Path file = packDir.resolve("data").resolve(id.m_135827_()).resolve("sbw").resolve("vehicles")
                .resolve(id.m_135815_() + ".json");
        boolean exists = Files.isRegularFile(file);
        // -1 marks "not read". The log then prints "-" for the time, and size stays -1 when the
        // file is missing or reading it fails.
        long size = -1;
        long mtime = -1;
        // An IOException while reading size or time is ignored, so diagnostics keep going with the
        // -1 placeholders instead of aborting the other four checks.
        try {
            if (exists) {
                size = Files.size(file);
                mtime = Files.getLastModifiedTime(file).toMillis();
            }
        } catch (IOException ignored) {
        }
        // 附带写入文件的结构
        LOGGER.info("[诊断][{}] ① 覆盖文件 {}：存在={} 大小={}B 修改时间={} 结构={}",
                phase, file, exists, size,
                mtime < 0 ? "-" : new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date(mtime)),
                exists ? structureOfFile(file) : "-");
        // ② 数据包仓库：本包是否被选中
        PackRepository repo = server.m_129891_();
        // Matching by suffix rather than equality, because the repository's ids may carry a source
        // prefix in front of the folder name. Both lists are narrowed to just this pack.
        List<String> avail = repo.m_10514_().stream().filter(s -> s.endsWith(PACK_NAME)).toList();
        List<String> sel = repo.m_10523_().stream().filter(s -> s.endsWith(PACK_NAME)).toList();
        // selected 为空 = 本包未被选中 = 重载不会加载它
        LOGGER.info("[诊断][{}] ② 包仓库：available={} selected={}（selected 为空 = 这次不会被加载）", phase, avail, sel);
        // ③ 资源管理器：此刻 <命名空间>:sbw/vehicles/<车>.json 由哪个包提供
        ResourceLocation merged = new ResourceLocation(id.m_135827_(),
                "sbw/vehicles/" + id.m_135815_() + ".json");
        // Asks the live resource manager which single resource currently answers for the vehicle
        // file. When no pack supplies it, the result is null and the report says "无".
        net.minecraft.server.packs.resources.Resource res = server.m_177941_().m_213713_(merged).orElse(null);
        String supplier = res == null ? "无" : res.m_215506_();
        LOGGER.info("[诊断][{}] ③ 资源管理器 {} 由 [{}] 提供", phase, merged, supplier);
        // ④ 全局数据（SBW 已加载的载具数据）
        DefaultVehicleData g = CustomData.VEHICLE_DATA.get(typeId);
        // -1 signals that the vehicle is missing from CustomData.VEHICLE_DATA, distinct from a
        // vehicle that has zero seats.
        int gSeats = g == null ? -1 : g.seats().size();
        String gWeapons = structureOfGlobal(g);
        LOGGER.info("[诊断][{}] ④ 全局数据：座位={} 武器={}", phase, gSeats, gWeapons);
        // ⑤ 客户端已加载实体与服务端实体，对比两侧是否一致
        java.lang.Iterable<? extends net.minecraft.world.entity.Entity> cEnts = null;
        // The client supplier is injected from outside and may throw or return null; both cases
        // leave cEnts null, and describeSide prints "客户端=-".
        try {
            cEnts = clientEntities.get();
        } catch (Throwable ignored) {
        }
        // describeSide reports only the first entity of the given type in each list.
        String client = describeSide(cEnts, typeId, "客户端");
        // If the level returned by m_129783_ is null, only the placeholder "服务端=-" is reported for
        // the server side.
        var sLevel = server.m_129783_();
        String servSide = sLevel == null ? "服务端=-"
                : describeSide(sLevel.m_8583_(), typeId, "服务端");
        LOGGER.info("[诊断][{}] ⑤ 实体侧：{} | {}", phase, client, servSide);
        // Example result: "诊断[写盘后]：文件✔ 已选中✔ 来源=sbw_shotpos 座位=3 武器={MainGun=2}". Any source string
        // containing PACK_NAME is shortened to the bare pack name.
        return String.format("诊断[%s]：文件%s 已选中%s 来源=%s 座位=%d 武器=%s",
                phase, exists ? "✔" : "✘", sel.isEmpty() ? "✘" : "✔",
                supplier.contains(PACK_NAME) ? PACK_NAME : supplier, gSeats, gWeapons);
    }

    /** 覆盖文件 → "座位=N 武器={武器名:炮口数}"。 */
    private static String structureOfFile(Path file) {
        // Reads the file straight from disk rather than from DOCS, so the report shows what
        // actually landed in the pack, not the in-memory copy.
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            JsonArray seats = seatsOf(o);
            return "座位=" + (seats == null ? "-" : seats.size()) + " 武器=" + structureOfDoc(o);
        } catch (Throwable t) {
            // Any failure, including a top level that is not an object, collapses to the
            // exception's simple class name, so diagnose never throws from here.
            return "解析失败(" + t.getClass().getSimpleName() + ")";
        }
    }

    /** JsonObject（已解析的补丁 doc）→ 按武器名的炮口数。 */
    private static String structureOfDoc(JsonObject root) {
        try {
            // getAsJsonObject throws if "Weapons" exists but is not an object; the outer catch
            // turns that into "?".
            JsonObject weapons = root.getAsJsonObject("Weapons");
            if (weapons == null) return "[]";
            TreeMap<String, Integer> out = new TreeMap<>();
            for (Map.Entry<String, JsonElement> w : weapons.entrySet()) {
                // Weapons without a local ShootPos or Positions count as 0 here, unlike
                // structureOfGlobal and structureOfGuns, which use -1.
                int pos = 0;
                if (w.getValue() instanceof JsonObject gun) {
                    JsonObject shootPos = gun.getAsJsonObject("ShootPos");
                    if (shootPos != null) {
                        JsonArray p = shootPos.getAsJsonArray("Positions");
                        if (p != null) pos = p.size();
                    }
                }
                out.put(w.getKey(), pos);
            }
            // TreeMap keeps weapon names sorted, so repeated diagnostics compare line by line.
            // Example: {"B":{},"A":{"ShootPos":{"Positions":[[0,0,0],[1,0,0]]}}} prints "{A=2,
            // B=0}".
            return out.toString();
        } catch (Throwable t) {
            return "?";
        }
    }

    /** 全局载具数据 → "{武器名:炮口数}"（无 ShootPos 记 -1）。 */
    private static String structureOfGlobal(DefaultVehicleData g) {
        if (g == null) return "-";
        try {
            TreeMap<String, Integer> out = new TreeMap<>();
            // Iterates the typed weapon map of the loaded global data, so this count reflects what
            // the last reload produced, not what was written to disk.
            for (Map.Entry<String, DefaultGunData> w : g.weapons().entrySet()) {
                var sp = w.getValue() == null ? null : w.getValue().getShootPos();
                out.put(w.getKey(), sp == null ? -1 : sp.getPositions().size());
            }
            return out.toString();
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * 实体的 gunData Map → "{武器名:炮口数}"（无 ShootPos 记 -1）。
     */
    private static String structureOfGuns(Map<String, GunData> gunMap) {
        // A null map prints "-", a failure inside the loop prints "?", and otherwise a sorted
        // name-to-count map is printed.
        if (gunMap == null) return "-";
        try {
            TreeMap<String, Integer> out = new TreeMap<>();
            for (Map.Entry<String, GunData> w : gunMap.entrySet()) {
                ShootPos sp = w.getValue() == null ? null : w.getValue().get(GunProp.SHOOT_POS);
                // ShootPos==null 记 -1 而不是 0，免得看起来像“炮口没了”
                out.put(w.getKey(), sp == null ? -1 : sp.getPositions().size());
            }
            return out.toString();
        } catch (Throwable t) {
            return "?";
        }
    }

    /**
     * 描述某一侧实体列表里该车的状态：座位数 + 各武器炮口数。
     */
    private static String describeSide(java.lang.Iterable<? extends net.minecraft.world.entity.Entity> all,
                                     String targetTypeId, String tag) {
        // A null list means that side is unavailable, which differs from "未加载": the list exists
        // but holds no matching vehicle.
        if (all == null) return tag + "=-";
        try {
            for (net.minecraft.world.entity.Entity e : all) {
                if (!(e instanceof com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity v)) continue;
                // The entity type's registry id is turned into a string such as "ns:tank" and
                // compared exactly with the requested type id.
                String tid = net.minecraft.world.entity.EntityType.m_20613_(v.m_6095_()).toString();
                if (!tid.equals(targetTypeId)) continue;
                var seats = v.computed().seats();
                var gm = v.getGunDataMap();
                return String.format("%s: 座位=%d 武器=%s", tag,
                        seats == null ? -1 : seats.size(), structureOfGuns(gm));
            }
        } catch (Throwable t) {
            // Any failure while walking entities or reading their data yields "tag=异常(<exception
            // class>)" instead of propagating.
            return tag + "=异常(" + t.getClass().getSimpleName() + ")";
        }
        return tag + "=未加载";
    }

    /** 进世界后记录数据包仓库状态（定位用）。 */
    public static void logPackStatus() {
        // Without a server there is nothing to inspect, so this returns silently and logs nothing.
        MinecraftServer server = currentServer();
        if (server == null) {
            return; // 没有可访问的服务端
        }
        try {
            // Logs the same available, selected and directory-exists facts that diagnose step ②
            // reports, so the state on world entry can be compared with the state after a reload.
            PackRepository repo = server.m_129891_();
            List<String> sel = repo.m_10523_().stream().filter(s -> s.endsWith(PACK_NAME)).toList();
            Path packDir = server.m_129843_(LevelResource.f_78180_).resolve(PACK_NAME);
            LOGGER.info("[ShotPos] 进世界：数据包 available={} selected={} 目录存在={}",
                    repo.m_10514_().stream().filter(s -> s.endsWith(PACK_NAME)).toList(), sel,
                    Files.isDirectory(packDir));
        } catch (Throwable t) {
            LOGGER.warn("[ShotPos] 进世界状态检查失败", t);
        }
    }

    /**
     * 把一批编辑落盘：先导出一份，连着服务端时再把编辑提交给服务端写数据包。
     *
     * @param onServer 是否连接着服务端
     */
    public static void save(String typeId, Map<String, Vec3> allEdits, boolean onServer) {
        String exportNote;
        try {
            // The export runs first and does not depend on a server. A thrown exception only
            // changes the note to "导出 ✘"; it never prevents submission.
            exportNote = writeExport(allEdits) ? "导出 ✔" : "导出 ✘";
        } catch (Throwable t) {
            exportNote = "导出 ✘";
            LOGGER.warn("[ShotPos] 导出失败", t);
        }

        // Without a server, status records only the export outcome; submitToServer is not called
        // at all.
        if (!onServer) {
            // 未连接服务端：只有导出
            status = "数据包 –（未连接服务端）   " + exportNote;
        } else {
            // 提交服务端，由服务端写存档数据包
            submitToServer(typeId, allEdits);
            // This overwrites any status text submitToServer may have set on failure; "已提交" means
            // the packet was handed off, and the server reports its outcome separately.
            status = "已提交服务端（写盘由服务端执行）   " + exportNote;
        }
    }

    /** 客户端：把一次带参数的写入操作提交给服务端。 */
    public static OpResult requestOpResult(String op, String typeId, String argA, String argB, String extra,
                                           double num, double x, double y, double z) {
        // Builds the request field by field. Unused arguments travel as null or 0.0, and hasLocal
        // is always true on this path.
        try {
            ShotPosPackets.OpRequest req = new ShotPosPackets.OpRequest();
            req.op = op;
            req.typeId = typeId;
            req.argA = argA;
            req.argB = argB;
            req.extra = extra;
            req.num = num;
            req.x = x;
            req.y = y;
            req.z = z;
            req.hasLocal = true;
            // The ok result below only means the send did not throw. What the server actually did
            // arrives later as a message that acceptServerResult turns into status and chat.
            NetworkHandler.sendToServer(req);
            status = "已提交服务端：" + op;
            return OpResult.ok("已提交服务端（由服务端鉴权并写入）");
        } catch (Throwable t) {
            LOGGER.warn("[ShotPos] 提交界面写入失败", t);
            return OpResult.fail("提交服务端 ✘");
        }
    }

    /** 编辑键 "车型|OBB[...]..." 属于 OBB 字段，不随坐标批次提交。 */
    private static boolean isObbEditKey(String key) {
        // Example: "ns:tank|OBB[0].Center" is an OBB key and "ns:tank|Seats[0].Position" is not;
        // the startsWith offset checks only the text right after the first bar. A key without a
        // bar is never an OBB key.
        if (key == null) {
            return false;
        }
        int bar = key.indexOf('|');
        return bar >= 0 && key.startsWith("OBB[", bar + 1);
    }

    // ============== 提交式结构操作 ==============
    // 客户端不写存档：把操作发给服务端，服务端在 runOnServer 内执行同一套方法。
    /** 是否正在 runOnServer 内（服务线程直接执行；否则提交服务端）。 */
    public static boolean isOnServer() {
        // True only on a thread currently inside runOnServer; every public mutator uses this to
        // choose between writing locally and submitting a request.
        return serverOverride.get() != null;
    }

    /** 收到服务端结果 → 同步状态栏 + 进队聊天栏。 */
    public static void acceptServerResult(String msg) {
        // Blank messages are ignored. obbWrite returns an empty ok message on success, so a
        // successful OBB write leaves status and chat as they were.
        if (msg == null || msg.isEmpty()) return;
        status = msg;
        queueChat(msg);
    }

    /**
     * 客户端：把一次结构操作提交给服务端，返回提交状态文本。
     */
    public static String requestOp(String op, String typeId, String argA, String argB, String argC, Vec3 local) {
        try {
            // The local vector is flattened to a three-element array, or sent as null when there
            // is none.
            NetworkHandler.sendToServer(ShotPosPackets.OpRequest.of(op, typeId, argA, argB, argC,
                    local == null ? null : new double[]{local.f_82479_, local.f_82480_, local.f_82481_}));
            return "已提交服务端：" + op;
        } catch (Throwable t) {
            LOGGER.warn("[ShotPos] 提交结构操作失败", t);
            return "提交服务端 ✘";
        }
    }

    /** requestOp's text as a result: the server reads editId, transform and label from it. */
    private static OpResult submitted(String sent) {
        // Success is read from the text alone: requestOp's failure text ends with "✘", and every
        // other return is taken as submitted.
        return new OpResult(!sent.endsWith("✘"), sent);
    }

    /**
     * 服务端：执行一次客户端提交的操作请求，返回结果文本。
     */
    public static String runOpRequest(String op, String typeId, String editId, String transform, String label,
                                      Vec3 local, String argA, String argB, String extra, double num) {
        try {
            // A null op is mapped to "" so it falls into the default branch and yields "未知操作：null"
            // instead of a NullPointerException.
            OpResult result = switch (op == null ? "" : op) {
                case "insert" -> insert(typeId, editId, transform, local);
                case "delete" -> delete(typeId, editId);
                case "addSeat" -> addSeat(typeId, transform, label);
                // Seat and OBB indexes travel in the double field num; the int cast truncates
                // toward zero, so 2.9 becomes 2.
                case "addSeatWeapon" -> addSeatWeapon(typeId, (int) num);
                // extra must hold a JSON object. Malformed text throws, and the catch below turns
                // that into "服务端执行失败：<exception class>".
                case "saveWeapon" -> saveWeaponEntry(typeId, argA, JsonParser.parseString(extra).getAsJsonObject());
                case "removeSeatWeapon" -> removeSeatWeapon(typeId, (int) num, argA);
                case "setSeatTransform" -> setSeatTransform(typeId, (int) num, argA);
                case "resetSeatCamera" -> resetSeatCamera(typeId, (int) num);
                case "saveVehicleConfig" -> saveVehicleConfig(typeId, parseStringMap(extra));
                // For obbVec the whole local vector is the value. For obbNum the number arrives in
                // local.x, because submitObbField puts numeric values in the x slot.
                case "obbVec" -> obbWrite(typeId, "obbVec", (int) num, argA, local,
                        local == null ? 0.0 : local.f_82479_, argB);
                case "obbNum" -> obbWrite(typeId, "obbNum", (int) num, argA, local,
                        local == null ? 0.0 : local.f_82479_, argB);
                case "obbStr" -> obbWrite(typeId, "obbStr", (int) num, argA, null, 0.0, argB);
                default -> OpResult.fail("未知操作：" + op);
            };
            // Only the message is returned; the ok flag is dropped, so callers receive plain text.
            return result.message();
        } catch (Throwable t) {
            LOGGER.error("[ShotPos] 服务端执行结构操作失败：{}", op, t);
            return "服务端执行失败：" + t.getClass().getSimpleName();
        }
    }

    /** 服务端：写一个 OBB 字段并重载数据包。 */
    private static OpResult obbWrite(String typeId, String op, int index, String field, Vec3 vec, double num,
                                     String text) {
        // Runs while isOnServer() is true, so each save*Field call writes to the pack directly
        // instead of submitting again. An unknown op or a missing vector counts as a failed write.
        boolean ok = switch (op == null ? "" : op) {
            case "obbVec" -> vec != null && saveObbField(typeId, index, field, vec);
            case "obbNum" -> saveObbNumberField(typeId, index, field, num);
            case "obbStr" -> saveObbStringField(typeId, index, field, text);
            default -> false;
        };
        if (!ok) {
            return OpResult.fail("OBB[" + index + "]." + field + " 写入失败");
        }
        String where = "OBB[" + index + "]." + field;
        MinecraftServer server = currentServer();
        // Without a server nothing can be reloaded; an empty ok message is returned, which
        // acceptServerResult then ignores.
        if (server == null) {
            return OpResult.ok("");
        }
        // Reloads so the new OBB value reaches global data. Afterwards it clears server entity
        // caches, marks client caches dirty and checks that this pack supplies the vehicle file.
        String reload = reloadDatapack(server, () -> {
            ShotPosSession.clearServerEntityCaches(server);
            ShotPosSession.markClientCachesDirty();
            verifyOverrideWins(server, typeId);
        });
        // Compared against the exact success text of reloadDatapack; any other text, such as
        // "重载失败", becomes part of a message saying a rejoin may be needed.
        if ("数据包已重载".equals(reload)) {
            LOGGER.info("[OBB] 服务端已写入 {} 并重载数据包", where);
            return OpResult.ok("");
        }
        return OpResult.ok("已写入 " + where + "，但" + reload + "（可能需重进世界才生效）");
    }

    /** 客户端：把坐标编辑（不含 OBB 字段）打包提交给服务端。 */
    public static void submitToServer(String typeId, Map<String, Vec3> allEdits) {
        // An empty edit map sends nothing and leaves status unchanged.
        if (allEdits.isEmpty()) {
            return;
        }
        try {
            Map<String, double[]> payload = new LinkedHashMap<>();
            for (Map.Entry<String, Vec3> e : allEdits.entrySet()) {
                // OBB keys are skipped here because OBB fields travel through their own obbVec,
                // obbNum and obbStr operations.
                if (isObbEditKey(e.getKey())) {
                    continue;
                }
                Vec3 v = e.getValue();
                // Each vector is flattened to x, y, z; insertion order is kept by the
                // LinkedHashMap.
                payload.put(e.getKey(), new double[]{v.f_82479_, v.f_82480_, v.f_82481_});
            }
            // If every edit was an OBB key, no batch is sent.
            if (payload.isEmpty()) {
                return;
            }
            NetworkHandler.sendToServer(new ShotPosPackets.EditBatch(typeId, payload));
        } catch (Throwable t) {
            LOGGER.warn("[ShotPos] 提交服务端失败", t);
            status = "提交服务端 ✘";
        }
    }

    /**
     * 服务端：把一批坐标编辑按车型写进数据包（触发者的车先写），写成功则重载并自检，最后广播结果。
     */
    public static void applyEditsOnServer(MinecraftServer server, String typeId, Map<String, double[]> payload) {
        // A missing server or an empty payload ends the call before anything is broadcast, so the
        // client gets no result message in that case.
        if (server == null || payload == null || payload.isEmpty()) {
            return;
        }
        Map<String, Vec3> allEdits = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> e : payload.entrySet()) {
            double[] xyz = e.getValue();
            // Entries whose array is null or shorter than three numbers are dropped silently;
            // extra numbers beyond the third are ignored.
            if (xyz != null && xyz.length >= 3) {
                allEdits.put(e.getKey(), new Vec3(xyz[0], xyz[1], xyz[2]));
            }
        }
        if (allEdits.isEmpty()) {
            return;
        }
        int written = 0;
        List<String> writtenTypes = new ArrayList<>();
        List<String> problems = new ArrayList<>();
        // The triggering vehicle is written first, then the other vehicle types found in the keys
        // in sorted order.
        for (String type : pendingTypes(typeId, allEdits)) {
            PackWrite result;
            try {
                // Each vehicle has its own try, so an IO failure on one type is recorded as a
                // problem while the remaining types are still written.
                result = writeDatapack(server, type, allEdits);
            } catch (Throwable t) {
                LOGGER.warn("[ShotPos] 写数据包失败：{}", type, t);
                problems.add(shortId(type) + "（写入异常）");
                continue;
            }
            switch (result.state()) {
                case OK -> {
                    written++;
                    writtenTypes.add(type);
                    // pending counts keys for this type and applied counts successful patches. For
                    // example, 5 pending and 3 applied records "2 条改动打不上补丁" while the type still
                    // counts as written.
                    int missed = result.pending() - result.applied();
                    if (missed > 0) {
                        problems.add(shortId(type) + "（" + missed + " 条改动打不上补丁）");
                    }
                }
                case NOTHING -> problems.add(shortId(type) + "（" + result.pending()
                        + " 条改动全部打不上补丁，可能是 Template 继承）");
                case NO_SOURCE -> problems.add(shortId(type) + "（读不到原始载具 JSON）");
                case NO_SERVER -> problems.add(shortId(type) + "（无服务端）");
            }
        }
        if (!problems.isEmpty()) {
            LOGGER.warn("[ShotPos] 服务端写数据包未全部成功：{}（触发者 {}）", problems, typeId);
        } else if (written > 0) {
            LOGGER.info("[ShotPos] 服务端已写入数据包 {} 辆载具（触发者 {}）", written, typeId);
        }
        // Example texts: "服务端已写入数据包 ✔ 2 辆", "服务端：无待写改动", or a warning listing each problem
        // separated by "、".
        String text = problems.isEmpty()
                ? (written > 0 ? "服务端已写入数据包 ✔ " + written + " 辆" : "服务端：无待写改动")
                : "⚠ 服务端写数据包有异常：" + String.join("、", problems);
        // Reloads only when at least one file was written; otherwise the datapack state is left
        // untouched.
        if (written > 0) {
            // The session data cache is invalidated before the reload starts, so nothing reads
            // stale values in the meantime.
            ShotPosSession.invalidateDataCache();
            try {
                // The callback runs on the server thread after the reload finishes. It checks, for
                // each written type, that this pack wins and that each edited vector now appears
                // in global data.
                reloadDatapack(server, () -> {
                    ShotPosSession.clearServerEntityCaches(server);
                    ShotPosSession.markClientCachesDirty();
                    writtenTypes.forEach(type -> {
                        verifyOverrideWins(server, type);
                        verifyValueLanded(server, type, allEdits);
                    });
                });
            } catch (Throwable t) {
                LOGGER.warn("[ShotPos] 服务端重载数据包失败", t);
            }
        }
        // Broadcast happens in every case that gets this far, including "无待写改动" and partial
        // failures.
        NetworkHandler.broadcastShotPosResult(server, text);
    }

    /** JSON 对象文本 → 字符串 Map（解析失败返回已读到的部分）。 */
    private static Map<String, String> parseStringMap(String json) {
        // A null or malformed text gives an empty map. A value that is an object or array makes
        // getAsString throw, which stops the loop and keeps only the earlier keys.
        Map<String, String> map = new LinkedHashMap<>();
        try {
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            for (String key : obj.keySet()) {
                map.put(key, obj.get(key).getAsString());
            }
        } catch (Throwable ignored) {
        }
        return map;
    }

    /**
     * Outcome of writeDatapack for one vehicle; applyEditsOnServer maps each state to its problem
     * text.
     */
    private enum PackWriteResult {
        OK,
        NO_SERVER,
        NO_SOURCE,
        NOTHING
    }

    /**
     * pending is the number of edit keys for the vehicle; applied is how many of them patched a
     * path in its JSON.
     */
    private record PackWrite(PackWriteResult state, int pending, int applied) {
    }

    /** 编辑键里出现的车型（"车型|路径"），触发者排在最前。 */
    private static List<String> pendingTypes(String trigger, Map<String, Vec3> allEdits) {
        // TreeSet removes duplicates and sorts. The bar > 0 check skips keys that start with '|'
        // and keys with no bar.
        TreeSet<String> types = new TreeSet<>();
        for (String key : allEdits.keySet()) {
            int bar = key.indexOf('|');
            if (bar > 0) {
                types.add(key.substring(0, bar));
            }
        }
        List<String> out = new ArrayList<>();
        // The trigger is put first only if some key actually belongs to it. For example, keys for
        // "b:x" and "a:y" with trigger "b:x" give [b:x, a:y], while a trigger with no keys is left
        // out.
        if (trigger != null && types.remove(trigger)) {
            out.add(trigger);
        }
        out.addAll(types);
        return out;
    }

    private static String shortId(String typeId) {
        // "ns:tank" becomes "tank"; an id without a colon is returned unchanged.
        int colon = typeId.indexOf(':');
        return colon < 0 ? typeId : typeId.substring(colon + 1);
    }

    private static PackWrite writeDatapack(MinecraftServer server, String typeId, Map<String, Vec3> allEdits)
            throws IOException {
        if (server == null) {
            return new PackWrite(PackWriteResult.NO_SERVER, 0, 0);
        }
        ResourceLocation rl = ResourceLocation.m_135820_(typeId);
        if (rl == null) {
            // An unparsable id is reported with the same NO_SERVER state as a missing server.
            return new PackWrite(PackWriteResult.NO_SERVER, 0, 0);
        }
        int pending = 0;
        // The prefix includes the bar, so edits for "ns:tank2" are not counted for "ns:tank".
        for (String key : allEdits.keySet()) {
            if (key.startsWith(typeId + "|")) {
                pending++;
            }
        }
        if (pending == 0) {
            return new PackWrite(PackWriteResult.NOTHING, 0, 0);
        }
        // DOCS may already hold earlier patches; the new edits are applied on top of them.
        JsonObject doc = ensureDoc(server, typeId, rl);
        if (doc == null) {
            return new PackWrite(PackWriteResult.NO_SOURCE, pending, 0);
        }
        int applied = replayValueEdits(doc, typeId, allEdits);
        if (applied == 0) {
            return new PackWrite(PackWriteResult.NOTHING, pending, 0);
        }
        // The file is written only when at least one edit patched something, so a batch that fails
        // completely leaves the pack file as it was.
        writePackFile(server, rl, doc);
        return new PackWrite(PackWriteResult.OK, pending, applied);
    }

    /** 取缓存的载具 JSON；没有则读原始资源并缓存。 */
    private static JsonObject ensureDoc(MinecraftServer server, String typeId, ResourceLocation rl) {
        // The cached document is never reloaded from disk afterwards. Every mutator in this class
        // edits this same object in place, so changes accumulate until the process ends or
        // rollback replaces it.
        JsonObject doc = DOCS.get(typeId);
        if (doc != null) {
            return doc;
        }
        // readOriginal reads whatever resource is currently active, which after an earlier reload
        // may already be this pack's own file.
        doc = readOriginal(server, rl);
        // A failed read is not cached, so the next call tries the resource manager again.
        if (doc != null) {
            DOCS.put(typeId, doc);
        }
        return doc;
    }

    /** 把该车的坐标编辑按路径打进 doc，返回打上的条数。 */
    private static int replayValueEdits(JsonObject doc, String typeId, Map<String, Vec3> allEdits) {
        // Only keys for this vehicle are used; the rest of the key after "typeId|" is the JSON
        // path handed to ShotPosJson.patchByPath, and each true result counts once.
        String prefix = typeId + "|";
        int patched = 0;
        for (Map.Entry<String, Vec3> e : allEdits.entrySet()) {
            if (!e.getKey().startsWith(prefix)) {
                continue;
            }
            String path = e.getKey().substring(prefix.length());
            if (ShotPosJson.patchByPath(doc, path, e.getValue())) {
                patched++;
            }
        }
        return patched;
    }

    /** 写 pack.mcmeta 与该车的覆盖 JSON（写前剔除 null 元素），并按开发者设置写出到自定义目录。 */
    private static void writePackFile(MinecraftServer server, ResourceLocation rl, JsonObject doc) throws IOException {
        // The target layout is <datapacks>/sbw_shotpos/data/<namespace>/sbw/vehicles/<path>.json,
        // matching what diagnose inspects.
        Path packDir = server.m_129843_(LevelResource.f_78180_).resolve(PACK_NAME);
        Path dataDir = packDir.resolve("data").resolve(rl.m_135827_()).resolve("sbw").resolve("vehicles");
        Files.createDirectories(dataDir);
        // The metadata is written before the vehicle file, so a pack directory created here is
        // always recognisable as a pack.
        Files.writeString(packDir.resolve("pack.mcmeta"), PACK_META, StandardCharsets.UTF_8);
        Path file = dataDir.resolve(rl.m_135815_() + ".json");
        // stripNulls edits doc itself, so the cached copy in DOCS also loses those null elements,
        // not just the file.
        int stripped = stripNulls(doc);
        if (stripped > 0) {
            LOGGER.warn("[ShotPos] ⚠ 这份载具 JSON 里有 {} 个 null 元素（多半是数组尾逗号被宽松解析读成的），已剔除后再写盘 —— 不剔除的话 SBW 的严格解析器会整份读不了（上不了车/没有 OBB 框）：{}",
                    stripped, rl);
        }
        Files.writeString(file, GSON.toJson(doc), StandardCharsets.UTF_8);
        LOGGER.info("[ShotPos] 已写入数据包 {}", file);
        // Copying to the custom directory is optional and can only append to status; its failures
        // never reach the caller.
        maybeWriteCustomJson(rl, doc);
    }

    private static boolean exportBackupEnabled() {
        return DevDebugSync.get("exportBackup");
    }

    private static void maybeWriteCustomJson(ResourceLocation rl, JsonObject doc) {
        // Both the developer debug and the write-files switches must be on before anything outside
        // the world folder is written.
        if (!DevDebugSync.get("developerDebug") || !DevDebugSync.get("writeFiles")) {
            return;
        }
        String root = exportRootPath();
        // An empty path means the feature is not configured, and the method returns without a
        // warning.
        if (root.isEmpty()) {
            return;
        }
        // With a path filled in but the exportJson switch off, a warning is logged and a note
        // appended to status so the skipped copy is visible.
        if (!DevDebugSync.get("exportJson")) {
            LOGGER.warn("[ShotPos] ⚠ 自定义写出目录已填（{}），但「覆盖也写到自定义目录」开关是关的 —— 本次没有写出。要写出就把它打开（Shift+O →「开发者」→ 就在路径那一行的上面）",
                    root);
            status = status + "   · 自定义目录：开关没开（路径已填 " + root + "）";
            return;
        }
        writeCustomJson(rl, doc);
    }

    private static boolean exportFlatEnabled() {
        return DevDebugSync.get("exportFlat");
    }

    private static boolean exportAbsolutePath() {
        return DevDebugSync.get("exportAbsolute");
    }

    private static String exportRootPath() {
        return DevDebugSync.getString("exportPath");
    }

    /** 自定义写出目录：绝对路径原样；相对路径按设置相对于工作目录或游戏目录。 */
    public static Path resolveExportRoot(String root) {
        // An absolute path is used unchanged, e.g. "/srv/out" stays "/srv/out".
        Path raw = Path.of(root);
        if (raw.isAbsolute()) {
            return raw;
        }
        Path gameDir;
        try {
            // A failure to read the game directory leaves gameDir null, and the relative path is
            // then normalised as it stands.
            gameDir = FMLPaths.GAMEDIR.get();
        } catch (Throwable t) {
            gameDir = null;
        }
        // With exportAbsolute on, a relative path resolves against the process working directory.
        // Otherwise it resolves against the game directory, e.g. "exports/data" becomes
        // <gamedir>/exports/data.
        if (exportAbsolutePath()) {
            return raw.toAbsolutePath().normalize();
        }
        return (gameDir == null ? raw : gameDir.resolve(raw)).normalize();
    }

    private static void writeCustomJson(ResourceLocation rl, JsonObject doc) {
        String root = exportRootPath();
        // The same empty-path guard as maybeWriteCustomJson, but here it warns and appends a note
        // to status.
        if (root.isEmpty()) {
            LOGGER.warn("[ShotPos] ⚠ 打开了「覆盖写出自定义目录」但路径是空的 —— 本次没有写出。在 Shift+O →「开发者」→「覆盖写出目录（服务器端路径）」里填，例如 kubejs/data");
            status = status + "   · 自定义目录：路径为空";
            return;
        }
        try {
            Path base = resolveExportRoot(root);
            // Flat mode writes "<namespace>.<path>.json" directly in the base folder. Otherwise
            // the file goes to <base>/<namespace>/sbw/vehicles/<path>.json, mirroring the datapack
            // layout.
            boolean flat = exportFlatEnabled();
            String fileName = flat ? rl.m_135827_() + "." + rl.m_135815_() + ".json" : rl.m_135815_() + ".json";
            Path target = flat ? base.resolve(fileName)
                    : base.resolve(rl.m_135827_()).resolve("sbw").resolve("vehicles").resolve(fileName);
            String backupNote = "";
            // The .bak sits next to the target and is only created when the target exists and no
            // .bak exists yet, so it keeps the first copy that was overwritten, not the latest
            // one.
            if (exportBackupEnabled()) {
                // 只在第一次覆盖前备份原文件
                Path backup = target.resolveSibling(target.getFileName() + ".bak");
                if (Files.isRegularFile(target) && !Files.exists(backup)) {
                    Files.copy(target, backup);
                    LOGGER.info("[ShotPos] 已备份原 JSON {} → {}", target, backup);
                    backupNote = "   · 备份 ✔ " + backup.getFileName();
                } else if (Files.exists(backup)) {
                    backupNote = "   · 备份已有";
                }
            }
            // Parent folders are created only after the backup step, so the backup never creates
            // missing directories.
            Files.createDirectories(target.getParent());
            Files.writeString(target, GSON.toJson(doc), StandardCharsets.UTF_8);
            LOGGER.info("[ShotPos] 已写出到自定义目录 {}", target.toAbsolutePath());
            status = status + "   · 自定义目录 ✔ " + target.toAbsolutePath() + backupNote;
        } catch (Throwable t) {
            // Any failure, such as an invalid path or missing permission, is logged and appended
            // to status; it never propagates to writePackFile.
            LOGGER.warn("[ShotPos] 写出到自定义目录失败：{}（是服务器端路径吗？服务端用户有写权限吗？）", root, t);
            status = status + "   · 自定义目录 ✘（路径无效/无权限？）";
        }
    }

    /** 递归删掉数组里的 null 元素，返回删掉的个数。 */
    private static int stripNulls(JsonElement el) {
        // Returns the number of removed elements. JsonNull members of objects are not removed;
        // only array elements are.
        if (el == null) {
            return 0;
        }
        int stripped = 0;
        if (el.isJsonArray()) {
            JsonArray arr = el.getAsJsonArray();
            // Walks backwards so removing element i does not shift indexes that have not been
            // visited yet. Example: [1, null, null, 2] removes two elements and leaves [1, 2].
            for (int i = arr.size() - 1; i >= 0; i--) {
                JsonElement child = arr.get(i);
                if (child == null || child.isJsonNull()) {
                    arr.remove(i);
                    stripped++;
                } else {
                    stripped += stripNulls(child);
                }
            }
        } else if (el.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                stripped += stripNulls(e.getValue());
            }
        }
        return stripped;
    }

    /** 从资源管理器读该车当前生效的载具 JSON。 */
    private static JsonObject readOriginal(MinecraftServer server, ResourceLocation rl) {
        // The resource id is "<namespace>:sbw/vehicles/<path>.json", the same file the pack
        // overrides.
        ResourceLocation file = new ResourceLocation(rl.m_135827_(),
                "sbw/vehicles/" + rl.m_135815_() + ".json");
        return server.m_177941_().m_213713_(file).map(res -> {
            // A parse error, or a top level that is not an object, is logged and gives null; a
            // missing resource gives null through orElse.
            try (Reader r = res.m_215508_()) {
                return JsonParser.parseReader(r).getAsJsonObject();
            } catch (Exception e) {
                LOGGER.warn("[ShotPos] 解析 {} 失败", file, e);
                return null;
            }
        }).orElse(null);
    }

    /** 重载后自检：该车 JSON 是否由我们的覆盖包提供。 */
    private static void verifyOverrideWins(MinecraftServer server, String typeId) {
        // Missing inputs or an unparsable id end the check silently; it only ever logs.
        if (server == null || typeId == null || typeId.isEmpty()) {
            return;
        }
        try {
            ResourceLocation rl = ResourceLocation.m_135820_(typeId);
            if (rl == null) {
                return;
            }
            ResourceLocation file = new ResourceLocation(rl.m_135827_(),
                    "sbw/vehicles/" + rl.m_135815_() + ".json");
            // The provider is the label of whichever resource currently wins. Containing PACK_NAME
            // means our override is on top; otherwise the warning names the pack that hides it.
            String provider = server.m_177941_().m_213713_(file).map(Resource::m_215506_)
                    .orElse("（没有任何包提供）");
            if (provider.contains(PACK_NAME)) {
                LOGGER.info("[ShotPos] 覆盖自检：{} 由 [{}] 提供 ✔（我们的覆盖在最上面）", file, provider);
            } else {
                LOGGER.warn("[ShotPos] ⚠ 覆盖被压住了：{} 现在仍由 [{}] 提供，而不是我们的 {} —— 写进去的那份读不到，所以游戏里不会变。常见元凶：kubejs/data（或另一个数据包）里也有同一路径的载具 JSON，把我们的覆盖遮住了；把它从那个包里删掉/改名，或者把改动并进那个包。",
                        file, provider, PACK_NAME);
            }
        } catch (Throwable t) {
            LOGGER.warn("[ShotPos] 覆盖自检失败：{}", typeId, t);
        }
    }

    /**
     * 重载后自检：L1 = 全局数据里的值是否等于写入值；L2 = 记录已加载实体各武器下次的开炮点。
     */
    private static void verifyValueLanded(MinecraftServer server, String typeId, Map<String, Vec3> allEdits) {
        // Only keys for this vehicle are checked. The "L1" lines compare against global data, and
        // the "L2" lines only log entity state without judging it.
        if (server == null || typeId == null || allEdits == null) {
            return;
        }
        String prefix = typeId + "|";
        try {
            JsonObject globalJson = null;
            // A vehicle missing from global data means the reload did not load it at all, so the
            // value checks are skipped.
            DefaultVehicleData global = CustomData.VEHICLE_DATA.get(typeId);
            if (global == null) {
                LOGGER.warn("[ShotPos] ⚠ 落地自检：全局数据里没有 {}（数据包没读到这辆车）", typeId);
                return;
            }
            try {
                // If toJson fails, globalJson stays null and every checked edit is reported as
                // "（路径不存在）".
                globalJson = global.toJson();
            } catch (Throwable ignored) {
            }
            List<String> broken = new ArrayList<>();
            int checked = 0;
            for (Map.Entry<String, Vec3> e : allEdits.entrySet()) {
                if (!e.getKey().startsWith(prefix)) {
                    continue;
                }
                String path = e.getKey().substring(prefix.length());
                Vec3 want = e.getValue();
                checked++;
                // The edit key's path is resolved directly against the JSON form of global data,
                // using getByJsonPath.
                JsonElement got = globalJson == null ? null : getByJsonPath(globalJson, path);
                if (!sameVec(got, want)) {
                    broken.add("L1 全局数据 " + path + " = " + (got == null ? "（路径不存在）" : got)
                            + "，但我们写的是 [" + fmtVec(want) + "]");
                }
            }
            if (!broken.isEmpty()) {
                // The hint splits "ns:tank" into "ns" and "tank" to name the resource path that
                // may be shadowed; an id without a colon is used for both parts.
                LOGGER.warn("[ShotPos] ⚠ 改动没落进全局数据（检查 {} 条）：{}\n   → 这条重载读到的不是我们写的文件：查另一个包是否也提供 {}/sbw/vehicles/{}.json（最典型是 kubejs/data），或我们的覆盖包没被选中。",
                        checked, broken, typeId.contains(":") ? typeId.split(":")[0] : typeId,
                        typeId.contains(":") ? typeId.split(":")[1] : typeId);
            } else {
                LOGGER.info("[ShotPos] 落地自检：{} 的 {} 条改动已进入全局数据 ✔", typeId, checked);
            }
            // Walks every level and every entity; only vehicles whose registry id equals typeId
            // get their per-gun fire position and ShootPos details logged.
            for (ServerLevel level : server.m_129785_()) {
                for (Entity entity : level.m_8583_()) {
                    if (!(entity instanceof VehicleEntity v)
                            || !typeId.equals(EntityType.m_20613_(v.m_6095_()).toString())) {
                        continue;
                    }
                    // A failure on one entity is logged and the loop continues with the next
                    // entity.
                    try {
                        for (Map.Entry<String, GunData> gun : v.getGunDataMap().entrySet()) {
                            ShootPos sp = gun.getValue() == null ? null : gun.getValue().get(GunProp.SHOOT_POS);
                            LOGGER.info("[ShotPos] 落地自检 L2：实体 {} 武器 {} 下次开炮点 = [{}]（transform={} 绑定弹药={} 炮口数={}）",
                                    typeId, gun.getKey(),
                                    gun.getValue() == null ? "?" : fmtVec(gun.getValue().firePosition()),
                                    sp == null ? "?" : sp.getTransform(),
                                    sp == null ? "?" : sp.getBoundUpWithAmmoAmount(),
                                    sp != null && sp.getPositions() != null ? sp.getPositions().size() : -1);
                        }
                    } catch (Throwable t) {
                        LOGGER.warn("[ShotPos] 落地自检 L2 读取实体失败", t);
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.warn("[ShotPos] 落地自检失败：{}", typeId, t);
        }
    }

    /** 按 "A.B[1][2].C" 形式的路径取 JSON 元素；任一段不存在返回 null。 */
    private static JsonElement getByJsonPath(JsonObject doc, String path) {
        // Example: "Weapons.MainGun.ShootPos.Positions[1]" splits on '.' into four segments; the
        // last becomes the name "Positions" with index list [1].
        if (doc == null || path == null || path.isEmpty()) {
            return null;
        }
        JsonElement cur = doc;
        for (String raw : path.split("\\.")) {
            String name = raw;
            List<Integer> indices = new ArrayList<>();
            int bracket = raw.indexOf('[');
            if (bracket >= 0) {
                name = raw.substring(0, bracket);
                // Each bracket group in a segment is collected, so "Positions[1][2]" yields
                // indexes 1 then 2; a segment like "[0]" with no name indexes the current element
                // directly.
                Matcher m = Pattern.compile("\\[(\\d+)\\]").matcher(raw.substring(bracket));
                while (m.find()) {
                    indices.add(Integer.parseInt(m.group(1)));
                }
            }
            // A named step requires the current element to be an object that has that member;
            // anything else returns null.
            if (!name.isEmpty()) {
                if (!(cur instanceof JsonObject obj)) {
                    return null;
                }
                cur = obj.get(name);
                if (cur == null) {
                    return null;
                }
            }
            for (int index : indices) {
                // An index step requires an array and an in-range index; for example, index 3 on a
                // two-element array returns null.
                if (!(cur instanceof JsonArray arr) || index < 0 || index >= arr.size()) {
                    return null;
                }
                cur = arr.get(index);
            }
        }
        return cur;
    }

    private static boolean sameVec(JsonElement el, Vec3 want) {
        // Only an array with at least three elements is compared; extra elements are ignored, and
        // the object form {x,y,z} always counts as different.
        if (want == null || !(el instanceof JsonArray arr) || arr.size() < 3) {
            return false;
        }
        try {
            double[] target = {want.f_82479_, want.f_82480_, want.f_82481_};
            for (int i = 0; i < 3; i++) {
                // Absolute tolerance of 1e-6 per axis, so a stored 0.5000004 still matches 0.5.
                if (Math.abs(arr.get(i).getAsDouble() - target[i]) > 1e-6) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static String fmtVec(Vec3 v) {
        if (v == null) {
            return "?";
        }
        // BigDecimal.valueOf goes through Double.toString and then drops trailing zeros, giving
        // 1.0 → "1", 10.0 → "10", 0.25 → "0.25", and 1.0E-7 → "0.0000001" with no exponent.
        return BigDecimal.valueOf(v.f_82479_).stripTrailingZeros().toPlainString() + ", "
                + BigDecimal.valueOf(v.f_82480_).stripTrailingZeros().toPlainString() + ", "
                + BigDecimal.valueOf(v.f_82481_).stripTrailingZeros().toPlainString();
    }

    /**
     * "Seats[2].Position" gives seat 2 and field "Position"; "Seats[0].CameraPos.Position" also
     * matches, with field "CameraPos.Position".
     */
    private static final Pattern SEAT_FIELD_PATH = Pattern.compile("^Seats\\[(\\d+)\\]\\.(.+)$");
    /**
     * The weapon group is greedy, so a weapon name containing dots is still captured whole before
     * ".ShootPos.Positions[n]".
     */
    private static final Pattern WEAPON_POSITION_PATH =
            Pattern.compile("^Weapons\\.(.+)\\.ShootPos\\.Positions\\[(\\d+)\\]$");

    /** 删除一个坐标对应的结构：座位 / 炮口 / 相机字段 / 炮塔 / 乘客武器站。 */
    public static OpResult delete(String typeId, String editId) {
        // Off the server the request is sent, and the result only reflects whether the send
        // succeeded.
        if (!isOnServer()) {
            return submitted(requestOp("delete", typeId, editId, null, null, null));
        }
        // Camera paths are tested first because SEAT_FIELD_PATH also matches them, and doDelete
        // would reject any seat field other than Position.
        if (CAMERA_FIELD_PATH.matcher(editId).matches()) {
            return deleteCameraField(typeId, editId);
        }
        // Either weapon-station handle removes the whole station configuration, not just the
        // chosen vector.
        if (editId.equals("PassengerWeaponStationBarrelPos") || editId.equals("PassengerWeaponStationPos")) {
            return deleteWeaponStation(typeId);
        }
        if (editId.equals("TurretPos")) {
            return deleteTurret(typeId);
        }
        return structural(typeId, editId, false, null, null);
    }

    private static OpResult deleteTurret(String typeId) {
        // Memory is changed first, then the file. If the file write fails, the in-memory turret
        // stays removed until the next reload.
        DefaultVehicleData data = CustomData.VEHICLE_DATA.get(typeId);
        if (data == null) {
            return OpResult.fail("找不到载具数据：" + typeId);
        }
        if (data.getTurretPos() == null) {
            return OpResult.fail("这辆车本来就没有炮塔（TurretPos 为空）");
        }
        // Setting the turret position to null is what makes the vehicle turret-less in memory;
        // invalidateGlobalCache then drops SBW's cached JSON for this data object.
        data.setTurretPos(null);
        invalidateGlobalCache(data);
        // Removing "TurretPos" from the cached doc and writing the pack makes the change survive
        // the next reload.
        if (!removeDocKeys(typeId, "TurretPos")) {
            return OpResult.fail("炮塔已取消（内存），但写文件失败");
        }
        status = "删炮塔 ✔ " + typeId;
        return OpResult.ok("已删除 TurretPos：这辆车不再有炮塔（炮塔变换退回车体变换）");
    }

    /**
     * All six top-level keys are removed together; the success message reports
     * WEAPON_STATION_KEYS.length, which is 6.
     */
    private static final String[] WEAPON_STATION_KEYS = {"PassengerWeaponStationPos",
            "PassengerWeaponStationBarrelPos", "PassengerWeaponStationTurnSpeed", "PassengerWeaponStationYawRange",
            "PassengerWeaponStationPitchRange", "PassengerWeaponStationControllerIndex"};

    private static OpResult deleteWeaponStation(String typeId) {
        DefaultVehicleData data = CustomData.VEHICLE_DATA.get(typeId);
        if (data == null) {
            return OpResult.fail("找不到载具数据：" + typeId);
        }
        // Only the station position is checked and cleared in memory; the other five keys are
        // removed only from the file.
        if (data.getPassengerWeaponStationPos() == null) {
            return OpResult.fail("这辆车本来就没有乘客武器站配置");
        }
        data.setPassengerWeaponStationPos(null);
        invalidateGlobalCache(data);
        boolean wrote = removeDocKeys(typeId, WEAPON_STATION_KEYS);
        if (!wrote) {
            return OpResult.fail("武器站已关闭（内存），但写文件失败");
        }
        status = "删武器站 ✔ " + typeId;
        return OpResult.ok("已删除乘客武器站整段配置（" + WEAPON_STATION_KEYS.length
                + " 个键）：武器站回到「没有独立站点」的状态（跟随炮塔变换）");
    }

    /** 从载具 JSON 删掉若干顶层键并写回覆盖包。 */
    private static boolean removeDocKeys(String typeId, String... keys) {
        // Missing keys are a no-op, and the pack file is rewritten even if nothing was removed. No
        // reload happens here; the in-memory change made by the caller already applies.
        try {
            MinecraftServer server = currentServer();
            if (server == null) {
                return false;
            }
            ResourceLocation rl = ResourceLocation.m_135820_(typeId);
            if (rl == null) {
                return false;
            }
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return false;
            }
            for (String key : keys) {
                doc.remove(key);
            }
            writePackFile(server, rl, doc);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[ShotPos] 删顶层键失败 {}", typeId, t);
            return false;
        }
    }

    /**
     * Example: "Seats[1].CameraPos.ZoomPosition" gives seat 1 and field "ZoomPosition"; other
     * camera fields do not match.
     */
    private static final Pattern CAMERA_FIELD_PATH =
            Pattern.compile("^Seats\\[(\\d+)\\]\\.CameraPos\\.(Position|ZoomPosition)$");

    /** 删座位相机的 Position / ZoomPosition；两者都不剩时删掉整个相机。 */
    private static OpResult deleteCameraField(String typeId, String editId) {
        Matcher m = CAMERA_FIELD_PATH.matcher(editId);
        if (!m.matches()) {
            return OpResult.fail("该坐标不支持删除");
        }
        int seat;
        try {
            // The pattern allows digits only, but a value too large for int, such as 99999999999,
            // still fails to parse and returns the error.
            seat = Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return OpResult.fail("座位下标解析失败");
        }
        String field = m.group(2);
        // A missing vehicle gives null data, which seatAt turns into the "找不到座位" failure.
        DefaultVehicleData data = CustomData.VEHICLE_DATA.get(typeId);
        SeatInfo s = seatAt(data, seat);
        if (s == null) {
            return OpResult.fail("找不到座位 " + (seat + 1));
        }
        CameraPos cp = s.getCameraPos();
        if (cp == null) {
            return OpResult.fail("座位 " + (seat + 1) + " 本来就没有相机");
        }
        boolean dropWhole;
        String msg;
        // Removing the zoom drops the whole camera when Position already equals Vec3.f_82478_, the
        // same value the Position branch resets to, since the camera would otherwise hold nothing
        // set.
        if ("ZoomPosition".equals(field)) {
            cp.setZoomPosition(null);
            dropWhole = cp.getPosition().equals(Vec3.f_82478_);
            if (dropWhole) {
                s.setCameraPos(null);
                msg = "已删除 座位 " + (seat + 1) + " 的整个相机（该座位改用玩家眼睛位置）";
            } else {
                msg = "已删除 座位 " + (seat + 1) + " 的缩放相机位（缩放瞄准回退到普通相机位）";
            }
        } else {
            // Position is reset rather than nulled; the whole camera goes only when no
            // ZoomPosition remains either.
            cp.setPosition(Vec3.f_82478_);
            dropWhole = cp.getZoomPosition() == null;
            if (dropWhole) {
                s.setCameraPos(null);
                msg = "已删除 座位 " + (seat + 1) + " 的整个相机（该座位改用玩家眼睛位置）";
            } else {
                msg = "已删除 座位 " + (seat + 1) + " 的相机位置（回退为默认 0,0,0 = 枢轴原点）";
            }
        }
        invalidateGlobalCache(data);
        // dropWhole decides whether the file loses the whole CameraPos object or just the one
        // field, matching what was done in memory.
        boolean wrote = writeCameraDeletion(typeId, seat, field, dropWhole);
        if (!wrote) {
            return OpResult.fail(msg + "（内存已改，但写文件失败）");
        }
        status = "删相机 ✔ 座位 " + (seat + 1) + " " + field;
        return OpResult.ok(msg);
    }

    /**
     * Edits only the cached doc and the pack file; the in-memory SeatInfo was already changed by
     * the caller.
     */
    private static boolean writeCameraDeletion(String typeId, int seat, String field, boolean dropWhole) {
        try {
            MinecraftServer server = currentServer();
            if (server == null) {
                return false;
            }
            ResourceLocation rl = ResourceLocation.m_135820_(typeId);
            if (rl == null) {
                return false;
            }
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return false;
            }
            JsonObject s = docSeat(doc, seat);
            if (s == null) {
                return false;
            }
            if (dropWhole) {
                s.remove("CameraPos");
            } else {
                // If the doc seat has no CameraPos object while memory had one, this reports a
                // failed write even though memory was already changed.
                JsonObject cam = s.getAsJsonObject("CameraPos");
                if (cam == null) {
                    return false;
                }
                cam.remove(field);
            }
            writePackFile(server, rl, doc);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[ShotPos] 删相机字段失败 {} Seats[{}].{}", typeId, seat, field, t);
            return false;
        }
    }

    public static OpResult insert(String typeId, String editId) {
        // The short form has no transform and no current value, so insert cannot create a local
        // ShootPos for an inherited weapon.
        return insert(typeId, editId, null, null);
    }

    public static OpResult insert(String typeId, String editId, String transformName, Vec3 currentValue) {
        if (!isOnServer()) {
            return submitted(requestOp("insert", typeId, editId, transformName, null, currentValue));
        }
        // transformName and currentValue matter only when the weapon's ShootPos is inherited from
        // a template; see doInsert.
        return structural(typeId, editId, true, transformName, currentValue);
    }

    // ============== 开发者参数：回读 / 写回 ==============
    public record ConfigField(String path, String label, String description, String value) {
    }

    public static String tr(String key, Object... args) {
        // Resolves a translation key with arguments to display text; readVehicleConfig builds
        // labels and descriptions this way.
        return Component.m_237110_(key, args).getString();
    }

    /** 已知强类型 DefaultVehicleData 字段：{json 键名, 字段名}。 */
    private static final String[][] KNOWN_FIELDS = {
            {"MaxHealth", "maxHealth"}, {"UpStep", "upStep"}, {"Gravity", "gravity"},
            {"MaxEnergy", "maxEnergy"}, {"RepairCooldown", "repairCooldown"},
            {"TurretTurnSpeed", "turretTurnSpeed"},
            {"TurretYawRange", "turretYawRange"}, {"TurretPitchRange", "turretPitchRange"},
            {"TurretControllerIndex", "turretControllerIndex"},
            {"TurretCustomPitch", "turretCustomPitch"},
            {"TurretPos", "turretPos"}, {"BarrelPos", "barrelPos"},
            {"RotateOffsetHeight", "rotateOffsetHeight"},
            {"InertiaRotateRate", "inertiaRotateRate"},
    };

    /** 有翻译说明的引擎参数键；其余键直接用键名作标签、用通用说明。 */
    private static final Set<String> ENGINE_KNOWN_KEYS = Set.of(
            "Increment", "Decrement", "EnergyCostRate", "Buoyancy", "FloatHeight",
            "EngineSoundVolume", "EngineStartSound", "SprintMultiply", "SteeringSpeed",
            "MaxForwardSpeedRate", "MaxBackwardSpeedRate", "MaxUpSpeedRate", "MaxDownSpeedRate",
            "WheelRotSpeed", "WheelDifferential", "TrackRotSpeed", "TrackDifferential",
            "PitchSpeed", "YawSpeed", "RollSpeed",
            "LiftSpeed", "Speed", "SpeedRate",
            "ClampPitch", "ClampRoll",
            "CanJump", "JumpForce", "JumpCoolDown",
            "JumpEnergyCost", "BodyPitchRate",
            "GearRotateAngle", "HasGear", "HasStukaSound",
            "Resistance");
    /** EngineInfo 是 DefaultVehicleData 的私有 JsonObject 字段，按需反射缓存。 */
    private static Field engineInfoField;

    private static JsonObject engineInfoOf(Object data) {
        // The reflected Field is looked up once and cached. The returned object is the live one
        // inside the data, so adding to it changes in-memory data directly.
        if (data == null) {
            return null;
        }
        try {
            if (engineInfoField == null) {
                engineInfoField = DefaultVehicleData.class.getDeclaredField("engineInfo");
                engineInfoField.setAccessible(true);
            }
            Object v = engineInfoField.get(data);
            // Anything other than a JsonObject, including null, gives null, and callers then skip
            // or fail the engine keys.
            return v instanceof JsonObject json ? json : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // KNOWN_FIELDS 里的字段统一通过反射读当前值（{@code readTypedField}）、写 JSON
    // （{@code typedPrimitive}），没有任何引擎特化分支。

    /** 开发者参数：列出当前车辆的全部参数（已知强字段 + EngineInfo 的标量键）。 */
    public static List<ConfigField> readVehicleConfig(String typeId) {
        List<ConfigField> out = new ArrayList<>();
        DefaultVehicleData data = CustomData.VEHICLE_DATA.get(typeId);
        // An unknown vehicle gives an empty list rather than null.
        if (data == null) {
            return out;
        }
        // Every known typed field is listed in declaration order, even when its value is null;
        // readTypedField shows null as "".
        for (String[] f : KNOWN_FIELDS) {
            out.add(new ConfigField(f[0], tr("cfg.sbw_addition.vehicle." + f[0] + ".label"),
                    tr("cfg.sbw_addition.vehicle." + f[0] + ".desc"), readTypedField(data, f[1])));
        }
        JsonObject engine = engineInfoOf(data);
        if (engine != null) {
            // Engine keys are sorted alphabetically, so the list order is stable across calls.
            List<String> keys = new ArrayList<>(engine.keySet());
            java.util.Collections.sort(keys);
            for (String k : keys) {
                var el = engine.get(k);
                if (el == null || el.isJsonNull() || el.isJsonObject() || el.isJsonArray()) {
                    continue; // 只列标量引擎参数
                }
                boolean known = ENGINE_KNOWN_KEYS.contains(k);
                // 未知键直接用键名作标签
                String label = known ? tr("cfg.sbw_addition.engine." + k + ".label") : k;
                String desc = known ? tr("cfg.sbw_addition.engine." + k + ".desc")
                        : tr("cfg.sbw_addition.engine.unknown.desc");
                // getAsString renders numbers and booleans as text, e.g. 0.5 becomes "0.5" and
                // true becomes "true"; the path prefix "EngineInfo." marks the key for
                // saveVehicleConfig.
                out.add(new ConfigField("EngineInfo." + k, label, desc, el.getAsString()));
            }
        }
        return out;
    }

    /** 反射读强类型字段当前值的显示串（Vec2/Vec3 逗号分隔，数值去尾零）。 */
    private static String readTypedField(Object data, String field) {
        // Any reflection or read failure gives "". For example, a Vec3 of (1, 0.5, 0) is shown as
        // "1, 0.5, 0".
        try {
            java.lang.reflect.Field f = typedField(field);
            Object v = f.get(data);
            if (v == null) {
                return "";
            }
            // A float field is boxed as Float, and trimNumber widens it to double; 2.0f prints as
            // "2".
            if (v instanceof Float fl) {
                return trimNumber(fl);
            }
            if (v instanceof Double d) {
                return trimNumber(d);
            }
            if (v instanceof Vec2 v2) {
                return trimNumber(v2.f_82470_) + ", " + trimNumber(v2.f_82471_);
            }
            if (v instanceof Vec3 v3) {
                return trimNumber(v3.f_82479_) + ", " + trimNumber(v3.f_82480_) + ", " + trimNumber(v3.f_82481_);
            }
            return String.valueOf(v);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** 按声明类型把文本写回强字段（Vec2/Vec3 按逗号拆分）。 */
    private static void writeTypedField(Object data, String field, String text) {
        // The declared type picks the parser. The number of comma-separated parts must match
        // exactly for Vec2 and Vec3, and parse errors propagate to saveVehicleConfig's per-entry
        // catch.
        try {
            java.lang.reflect.Field f = typedField(field);
            Class<?> t = f.getType();
            if (t == Vec2.class) {
                float[] n = parseFloats(text, 2);
                f.set(data, new Vec2(n[0], n[1]));
            } else if (t == Vec3.class) {
                double[] n = parseDoubles(text, 3);
                f.set(data, new Vec3(n[0], n[1], n[2]));
            } else {
                double num = Double.parseDouble(text);
                if (t == float.class) {
                    f.setFloat(data, (float) num);
                } else if (t == double.class) {
                    f.setDouble(data, num);
                } else if (t == int.class) {
                    // Integer fields are rounded, not truncated: "2.5" stores 3 and "-2.5" stores
                    // -2, following Math.round.
                    f.setInt(data, (int) Math.round(num));
                } else if (t == long.class) {
                    f.setLong(data, Math.round(num));
                } else {
                    throw new IllegalArgumentException("字段类型不支持：" + t);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String[] splitNumbers(String text) {
        // Accepts ASCII or full-width commas and semicolons, and whitespace, as separators: "1,
        // 2；3" becomes ["1","2","3"]. A leading comma after trim produces an empty first part.
        return text.trim().split("[,，;；\\s]+");
    }

    private static float[] parseFloats(String text, int n) {
        // Parses as doubles with the same exact count, then narrows each value to float.
        double[] d = parseDoubles(text, n);
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            out[i] = (float) d[i];
        }
        return out;
    }

    private static double[] parseDoubles(String text, int n) {
        // The count must match exactly; "1,2" for a Vec3 throws "需要 3 个用逗号分隔的数（实际 2 个）".
        String[] parts = splitNumbers(text);
        if (parts.length != n) {
            throw new IllegalArgumentException("需要 " + n + " 个用逗号分隔的数（实际 " + parts.length + " 个）");
        }
        double[] out = new double[n];
        for (int i = 0; i < n; i++) {
            out[i] = Double.parseDouble(parts[i]);
        }
        return out;
    }

    private static java.lang.reflect.Field typedField(String field) {
        // Reflected fields are cached by name in TYPED_FIELDS after the first lookup.
        java.lang.reflect.Field f = TYPED_FIELDS.get(field);
        if (f != null) {
            return f;
        }
        try {
            // Only fields declared directly on DefaultVehicleData are found; a name not declared
            // there throws IllegalStateException.
            f = DefaultVehicleData.class.getDeclaredField(field);
            f.setAccessible(true);
            TYPED_FIELDS.put(field, f);
            return f;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Filled lazily by typedField; entries are never removed.
     */
    private static final Map<String, java.lang.reflect.Field> TYPED_FIELDS = new HashMap<>();

    /**
     * 相机默认吊高：在座位坐标之上再加 1.61 格（「重置相机」用）。
     */
    public static final double CAMERA_HEIGHT_ABOVE_SEAT = 1.61;

    private static String trimNumber(double d) {
        // Whole values below 1e15 in magnitude print without ".0": 3.0 → "3", 2.5 → "2.5", and
        // 1e16 stays "1.0E16".
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return String.valueOf((long) d);
        }
        return String.valueOf(d);
    }

    /**
     * 开发者参数：把一组编辑写回覆盖包的载具 JSON 并即时改内存数据；写入后自检失败则回滚。
     *
     * @param edits key = jsonPath（已知字段原键名 / {@code EngineInfo.<键>}），value = 文本
     */
    public static OpResult saveVehicleConfig(String typeId, Map<String, String> edits) {
        // Off the server, the edit map travels as JSON text in extra, and runOpRequest rebuilds it
        // with parseStringMap.
        if (!isOnServer()) {
            // 客户端：提交服务端执行
            return requestOpResult("saveVehicleConfig", typeId, null, null, new Gson().toJson(edits),
                    0.0, 0.0, 0.0, 0.0);
        }
        MinecraftServer server = currentServer();
        if (server == null) {
            return OpResult.fail("多人模式：车辆参数只支持单机");
        }
        ResourceLocation rl = ResourceLocation.m_135820_(typeId);
        if (rl == null) {
            return OpResult.fail("载具 id 解析失败：" + typeId);
        }
        DefaultVehicleData data = CustomData.VEHICLE_DATA.get(typeId);
        if (data == null) {
            return OpResult.fail("找不到载具数据：" + typeId);
        }
        int applied = 0;
        List<String> failed = new ArrayList<>();
        try {
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return OpResult.fail("读不到载具原始 JSON");
            }
            // The backup is taken before any edit in this batch; if it fails, backup is null and
            // rollback does nothing.
            Path backup = backupDoc(server, rl, doc);
            for (Map.Entry<String, String> e : edits.entrySet()) {
                String path = e.getKey();
                // Blank values are skipped entirely and count neither as applied nor as failed.
                String text = e.getValue() == null ? "" : e.getValue().trim();
                if (text.isEmpty()) {
                    continue;
                }
                try {
                    JsonElement newVal;
                    // Engine keys are written straight into the live EngineInfo object, typed by
                    // parsePrimitive; a vehicle without EngineInfo marks the entry as failed.
                    if (path.startsWith("EngineInfo.")) {
                        String eKey = path.substring("EngineInfo.".length());
                        JsonObject engine = engineInfoOf(data);
                        if (engine == null) {
                            failed.add(path);
                            continue;
                        }
                        newVal = parsePrimitive(text);
                        engine.add(eKey, newVal);
                    } else {
                        // Keys outside KNOWN_FIELDS fail. Known fields are set in memory by
                        // reflection first, and then the JSON value is built with the same
                        // declared type.
                        String field = knownFieldName(path);
                        if (field == null) {
                            failed.add(path);
                            continue;
                        }
                        writeTypedField(data, field, text);
                        newVal = typedPrimitive(field, text);
                    }
                    // The JSON path is the key itself, e.g. "MaxHealth" or "EngineInfo.Increment".
                    ShotPosJson.patchJsonByPath(doc, path, newVal);
                    applied++;
                } catch (Throwable t) {
                    LOGGER.warn("[ShotPos] 写入参数 {} 失败", path, t);
                    failed.add(path);
                }
            }
            // The cache is invalidated once after all entries, and the file is written even when
            // no entry was applied.
            invalidateGlobalCache(data);
            writePackFile(server, rl, doc);
            // 落地自校验：整型字段写成小数会让整个车文件载入失败，
            // 发现就用改动前的备份回滚。
            String broke = checkIntegerFields(doc, edits);
            if (broke != null) {
                LOGGER.error("[ShotPos] 车辆参数写入自检失败，回滚：{}", broke);
                // Rollback restores the pack file and the DOCS copy from the backup taken before
                // this batch.
                rollback(server, typeId, rl, backup);
                return OpResult.fail("写入自检失败已回滚：" + broke);
            }
            if (backup != null) {
                LOGGER.info("[ShotPos] 车辆参数已保存（{} 项），改动前备份 {}", applied, backup.getFileName());
            }
        } catch (Throwable t) {
            LOGGER.error("[ShotPos] 保存车辆参数失败", t);
            return OpResult.fail("保存失败：" + t.getClass().getSimpleName());
        }
        status = "车辆参数 ✔ " + applied + " 项";
        String msg = "已保存车辆参数 " + applied + " 项"
                + (failed.isEmpty() ? "" : "（失败：" + String.join(", ", failed) + "）");
        // Any failed key turns the whole result into a failure, although the successful keys have
        // already been written.
        return failed.isEmpty() ? OpResult.ok(msg) : OpResult.fail(msg);
    }

    /** jsonKey（已知字段）→ 字段名；非已知返回 null。 */
    private static String knownFieldName(String jsonKey) {
        // A linear scan of KNOWN_FIELDS by JSON key; engine keys never match because their keys
        // start with "EngineInfo.".
        for (String[] f : KNOWN_FIELDS) {
            if (f[0].equals(jsonKey)) {
                return f[1];
            }
        }
        return null;
    }

    /**
     * 写入后自检：被编辑的整型字段（int/long）在 JSON 里不能是小数或科学计数写法，
     * 否则整个车辆文件会载入失败。返回首个问题描述，无问题返回 null。
     */
    private static String checkIntegerFields(JsonObject doc, Map<String, String> edits) {
        // Only edited keys that map to int or long fields are checked, and only as top-level
        // members of doc. Engine keys and unknown keys are skipped.
        for (String path : edits.keySet()) {
            if (path.startsWith("EngineInfo.")) {
                continue;
            }
            String field = knownFieldName(path);
            if (field == null) {
                continue;
            }
            Class<?> t;
            try {
                t = typedField(field).getType();
            } catch (Throwable ignored) {
                continue;
            }
            if (t != int.class && t != long.class) {
                continue;
            }
            JsonElement el = doc.get(path);
            if (el == null || !el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
                continue;
            }
            // The primitive's JSON text is checked: 1000 passes, while 12.5 or 1.0E3 return a
            // description and trigger rollback.
            String num = el.getAsJsonPrimitive().toString();
            if (num.indexOf('.') >= 0 || num.indexOf('e') >= 0 || num.indexOf('E') >= 0) {
                return path + " = " + num + "（整型字段不能用小数/科学计数写法）";
            }
        }
        return null;
    }

    /** 从备份文件恢复车辆 JSON 并回写覆盖包。 */
    private static void rollback(MinecraftServer server, String typeId, ResourceLocation rl, Path backup) {
        // Without a readable backup file nothing is restored, and the caller still reports the
        // self-check failure.
        if (backup == null || !Files.isRegularFile(backup)) {
            return;
        }
        try (java.io.Reader r = Files.newBufferedReader(backup, StandardCharsets.UTF_8)) {
            JsonObject old = JsonParser.parseReader(r).getAsJsonObject();
            writePackFile(server, rl, old);
            // The cache is replaced by the backup contents, so the next edit starts from the
            // document as it was before this batch.
            DOCS.put(typeId, old);
            LOGGER.info("[ShotPos] 已从 {} 回滚", backup.getFileName());
        } catch (Throwable t) {
            LOGGER.error("[ShotPos] 回滚失败", t);
        }
    }

    /** 强字段的 JSON 值：Vec2/Vec3 写 JsonArray，整型写整数，其余写小数。 */
    private static JsonElement typedPrimitive(String field, String text) {
        // Example: a Vec3 field with text "1, 2.5, 0" becomes [1, 2.5, 0], each part typed by
        // parsePrimitive; blank parts are dropped.
        Field f = typedField(field);
        Class<?> t = f.getType();
        if (t == Vec2.class || t == Vec3.class) {
            JsonArray arr = new JsonArray();
            for (String p : splitNumbers(text)) {
                if (!p.isBlank()) {
                    arr.add(parsePrimitive(p.trim()));
                }
            }
            return arr;
        }
        double num = Double.parseDouble(text);
        // Integer fields are rounded, so "3.6" is written as 4, matching what writeTypedField
        // stores in memory.
        if (t == int.class || t == long.class) {
            return new JsonPrimitive(Math.round(num));
        }
        return new JsonPrimitive(num);
    }

    /** 文本 → JsonPrimitive（按类型优先 bool → 数值 → 字符串）。 */
    private static JsonElement parsePrimitive(String s) {
        // Booleans are matched case-insensitively: "True" becomes true.
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
            return new JsonPrimitive(Boolean.parseBoolean(s));
        }
        try {
            double d = Double.parseDouble(s);
            // A number counts as an integer only when it is whole, below that bound, and written
            // without '.', 'e' or 'E'. So "12" becomes the long 12, while "12.0" and "1e3" stay
            // doubles.
            boolean isInt = d == Math.rint(d) && Math.abs(d) < 9.007199254740992e15
                    && s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0;
            return isInt ? new JsonPrimitive((long) d) : new JsonPrimitive(d);
        } catch (NumberFormatException ignored) {
            String txt = s;
            // Text that is not a number is stored as a string, with one pair of surrounding double
            // quotes removed: "\"abc\"" becomes abc.
            if (txt.length() >= 2 && txt.startsWith("\"") && txt.endsWith("\"")) {
                txt = txt.substring(1, txt.length() - 1);
            }
            return new JsonPrimitive(txt);
        }
    }

    /** 给车辆新增一个座位（枢轴默认 Vehicle）。 */
    public static OpResult addSeat(String typeId) {
        // The one-argument form uses requestOpResult off the server; on the server it defaults the
        // transform to "Vehicle" and has no binding.
        if (!isOnServer()) {
            return requestOpResult("addSeat", typeId, null, null, null, 0.0, 0.0, 0.0, 0.0);
        }
        return addSeat(typeId, "Vehicle", null);
    }

    /** 给车辆新增一个座位：在 Seats 末尾追加一个位于枢轴原点的座位。 */
    public static OpResult addSeat(String typeId, String transform, String bind) {
        if (!isOnServer()) {
            // The transform travels as argB and the binding as argC of requestOp.
            return submitted(requestOp("addSeat", typeId, null, transform, bind, null));
        }
        MinecraftServer server = currentServer();
        if (server == null) {
            return OpResult.fail("多人模式：新增座位只支持单机（数据在服务端存档里）");
        }
        ResourceLocation rl = ResourceLocation.m_135820_(typeId);
        if (rl == null) {
            return OpResult.fail("载具 id 解析失败：" + typeId);
        }
        // A null or blank transform falls back to "Vehicle".
        String tf = (transform == null || transform.isBlank()) ? "Vehicle" : transform;
        try {
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return OpResult.fail("读不到载具原始 JSON，无法新增座位");
            }
            diagnose(typeId, "新增座位前");
            // Pending session edits are patched in first, so that rewriting the file does not
            // discard coordinates that were dragged but not yet saved.
            replayValueEdits(doc, typeId, ShotPosSession.edits()); // 先把未保存的坐标写进 doc
            // The backup is taken after replay, so it holds the replayed coordinates but not the
            // new seat.
            Path backup = backupDoc(server, rl, doc);
            JsonArray seats = seatsOf(doc);
            if (seats == null) {
                return OpResult.fail("该载具数据里没有 Seats 数组");
            }
            // The new seat has only Transform and a zero Position; everything else comes from
            // whatever defaults apply when SBW reads a seat.
            JsonObject seat = new JsonObject();
            seat.addProperty("Transform", tf); // 默认跟随车辆枢轴
            JsonArray posArr = new JsonArray();
            posArr.add(0.0);
            posArr.add(0.0);
            posArr.add(0.0);
            seat.add("Position", posArr);
            seats.add(seat); // 追加到 Seats 末尾
            // seats.size() after appending is the new seat's 1-based number: three seats before
            // gives "座位 4". The bind value appears only in this message and is not written to the
            // JSON.
            OpResult or = OpResult.ok("已新增座位 " + seats.size() + "：枢轴 " + tf + " · 局部 (0,0,0)"
                    + ((bind == null || bind.isEmpty()) ? "" : "（已绑定到 " + bind + "）") + "；拖动调整，Q/E 换枢轴");
            return commitStructure(typeId, rl, server, doc, or, backup);
        } catch (Throwable t) {
            LOGGER.error("[ShotPos] 新增座位失败", t);
            return OpResult.fail("新增座位失败：" + t.getClass().getSimpleName());
        }
    }

    /** 改座位的枢轴点（Q/E）：立即改内存并写回覆盖包，无需重载。 */
    public static OpResult setSeatTransform(String typeId, int seat, String tf) {
        if (!isOnServer()) {
            // The transform travels as argA and the seat index as num.
            return requestOpResult("setSeatTransform", typeId, tf, null, null, seat, 0.0, 0.0, 0.0);
        }
        DefaultVehicleData data = CustomData.VEHICLE_DATA.get(typeId);
        SeatInfo s = seatAt(data, seat);
        if (s == null) {
            return OpResult.fail("找不到座位 " + (seat + 1));
        }
        // The public field is changed directly, so the new pivot applies without a reload; the
        // file write only makes it persist.
        s.transform = tf; // 内存即改即生效
        invalidateGlobalCache(data);
        // Writes "Seats[i].Transform" as a string through the cached doc; a path that cannot be
        // patched counts as a failed write.
        boolean wrote = writeSeatValue(typeId, seat, "Transform", tf);
        // 写文件成功才更新状态
        if (wrote) {
            status = "枢轴点 ✔ 座位 " + (seat + 1) + " → " + tf;
        }
        return wrote ? OpResult.ok("座位 " + (seat + 1) + " 的枢轴点 → " + tf)
                : OpResult.fail("枢轴点已改（内存），但写文件失败");
    }

    /**
     * 重置该座位的相机到座位上方 {@link #CAMERA_HEIGHT_ABOVE_SEAT} 格。
     * <ul>
     *   <li>有 CameraPos → 把 Position 改为座位 Position 上方 1.61 格，
     *       并设 UseFixedCameraPos true / UseSimulate3P false。</li>
     *   <li>无 CameraPos → 新建一个（Transform 取座位枢轴），再同样设置。</li>
     * </ul>
     */
    public static OpResult resetSeatCamera(String typeId, int seat) {
        if (!isOnServer()) {
            return requestOpResult("resetSeatCamera", typeId, null, null, null, seat, 0.0, 0.0, 0.0);
        }
        DefaultVehicleData data = CustomData.VEHICLE_DATA.get(typeId);
        SeatInfo s = seatAt(data, seat);
        if (s == null) {
            return OpResult.fail("找不到座位 " + (seat + 1));
        }
        Vec3 seatPos = s.getPosition();
        // Only y is raised: a seat at (0.5, 1, -2) gives a camera at (0.5, 2.61, -2) in the seat's
        // local frame.
        Vec3 target = seatPos.m_82520_(0.0, CAMERA_HEIGHT_ABOVE_SEAT, 0.0);
        boolean created = false;
        CameraPos cp = s.getCameraPos();
        // A missing camera is created in memory with the seat's pivot, so the new camera follows
        // the same transform as its seat.
        if (cp == null) {
            cp = new CameraPos();
            s.setCameraPos(cp); // 内存即新建
            created = true;
            cp.setTransform(s.transform);
        }
        cp.setPosition(target);
        // 打开 UseFixedCameraPos，关闭 Simulate3P
        cp.setUseFixedCameraPos(true);
        cp.setUseSimulate3P(false);
        invalidateGlobalCache(data);
        // The transform is passed only for a newly created camera; an existing camera keeps its
        // own Transform in the file.
        boolean wrote = writeSeatCamera(typeId, seat, created ? s.transform : null, target);
        if (wrote) {
            status = String.format("相机重置 ✔ 座位 %d → 上方 %.2f 格", seat + 1, CAMERA_HEIGHT_ABOVE_SEAT);
        }
        return wrote
                ? OpResult.ok(String.format("座位 %d 的相机已重置到座位上方 %.2f 格（枢轴 %s，已开启 UseFixedCameraPos）",
                seat + 1, CAMERA_HEIGHT_ABOVE_SEAT, s.transform))
                : OpResult.fail("相机已重置（内存），但写文件失败");
    }

    /** 给车辆该座位附一个空武器槽：在 Weapons 追加新键 + Seats[seat].Weapons 绑定。 */
    public static OpResult addSeatWeapon(String typeId, int seat) {
        if (!isOnServer()) {
            return requestOpResult("addSeatWeapon", typeId, null, null, null, seat, 0.0, 0.0, 0.0);
        }
        MinecraftServer server = currentServer();
        if (server == null) {
            return OpResult.fail("多人模式：新增武器槽只支持单机（数据在服务端存档里）");
        }
        ResourceLocation rl = ResourceLocation.m_135820_(typeId);
        if (rl == null) {
            return OpResult.fail("载具 id 解析失败：" + typeId);
        }
        try {
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return OpResult.fail("读不到载具原始 JSON，无法添加武器槽");
            }
            replayValueEdits(doc, typeId, ShotPosSession.edits());
            Path backup = backupDoc(server, rl, doc);
            JsonArray seats = seatsOf(doc);
            // A missing Seats array and an out-of-range index are reported with the same "座位下标越界"
            // text.
            if (seats == null || seat < 0 || seat >= seats.size()) {
                return OpResult.fail("座位下标越界");
            }
            if (!(seats.get(seat) instanceof JsonObject s)) {
                return OpResult.fail("座位数据不是对象");
            }
            JsonObject weapons = doc.getAsJsonObject("Weapons");
            if (weapons == null) {
                weapons = new JsonObject();
                doc.add("Weapons", weapons);
            }
            // Picks the first free name: with "NewWeapon" and "NewWeapon1" taken, the loop tries
            // NewWeapon1 and then settles on "NewWeapon2".
            String newKey = "NewWeapon";
            int n = 1;
            while (weapons.has(newKey)) {
                newKey = "NewWeapon" + n++; // 同名顺延，避免冲突
            }
            // The empty object is a placeholder; weaponPresets skips empty entries, so it never
            // shows up as a reusable preset.
            weapons.add(newKey, new JsonObject()); // 空对象占位，待配置
            JsonArray wep = s.getAsJsonArray("Weapons");
            if (wep == null) {
                wep = new JsonArray();
                s.add("Weapons", wep);
            }
            // The seat's Weapons list is created if needed, and the new name is appended at the
            // end.
            wep.add(newKey);
            OpResult or = OpResult.ok("已给座位 " + (seat + 1)
                    + " 添加空武器槽 " + newKey + "（默认无武器，待配置）");
            return commitStructure(typeId, rl, server, doc, or, backup);
        } catch (Throwable t) {
            LOGGER.error("[ShotPos] 添加武器槽失败", t);
            return OpResult.fail("添加武器槽失败：" + t.getClass().getSimpleName());
        }
    }

    // ============== 武器属性：读 / 存 / 删 ==============
    /**
     * 一把可复用武器：来源车 + 原始 JSON 条目（与 {@link #saveWeaponEntry} 同 schema，可直接喂）。
     */
    public record WeaponPreset(String vehicleId, String weaponName, JsonObject entry, boolean sameVehicle) {
        /** 展示名：本车武器显示纯名，它车武器带车型前缀，便于分清来源。 */
        public String label() {
            // Example labels: "MainGun" for the current vehicle and "ns:tank / MainGun" for
            // another one.
            return sameVehicle ? weaponName : vehicleId + " / " + weaponName;
        }
    }

    /** 反射取 DefaultVehicleData 的原始 weapons Map（武器名→原始 JSON 条目）。失败返回 null。 */
    private static Field rawWeaponsField;

    /**
     * Reads the private "weapons" map by reflection, caching the Field, and returns the live map
     * unchecked as name-to-JsonObject. Writes to it change global data directly.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, JsonObject> rawWeapons(Object data) {
        if (data == null) {
            return null;
        }
        try {
            if (rawWeaponsField == null) {
                rawWeaponsField = DefaultVehicleData.class.getDeclaredField("weapons");
                rawWeaponsField.setAccessible(true);
            }
            Object v = rawWeaponsField.get(data);
            return v instanceof Map<?, ?> m ? (Map<String, JsonObject>) m : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * 读该座位的武器槽列表（Seats[seat].Weapons 的武器名序列）。
     * 无服务端或读不到时返回空列表。
     */
    public static List<String> seatWeaponSlots(String typeId, int seat) {
        // Reads the cached doc, not global data, so slots added or removed since the last reload
        // are already reflected.
        try {
            MinecraftServer server = currentServer();
            ResourceLocation rl = ResourceLocation.m_135820_(typeId);
            if (server == null || rl == null) {
                return List.of();
            }
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return List.of();
            }
            JsonObject s = docSeat(doc, seat);
            if (s == null) {
                return List.of();
            }
            JsonArray arr = s.getAsJsonArray("Weapons");
            if (arr == null) {
                return List.of();
            }
            List<String> names = new ArrayList<>();
            for (JsonElement e : arr) {
                // Non-string entries in the seat's list are skipped.
                if (e != null && e.isJsonPrimitive()) {
                    names.add(e.getAsString());
                }
            }
            return names;
        } catch (Throwable t) {
            return List.of();
        }
    }

    /**
     * 找出武器槽里挂着这把武器的座位下标；遇到第一个没有武器槽的座位即停止，找不到返回 -1。
     */
    public static int seatOfWeapon(String typeId, String weaponName) {
        if (weaponName == null || weaponName.isEmpty()) {
            return -1;
        }
        // Checks at most seats 0 to 15.
        for (int s = 0; s < 16; s++) {
            List<String> slots = seatWeaponSlots(typeId, s);
            if (slots.isEmpty()) {
                break;
            }
            if (slots.contains(weaponName)) {
                return s;
            }
        }
        return -1;
    }

    /** 读某武器的原始属性条目；没有返回空对象。 */
    public static JsonObject readWeaponEntry(String typeId, String gunName) {
        try {
            MinecraftServer server = currentServer();
            ResourceLocation rl = ResourceLocation.m_135820_(typeId);
            if (server == null || rl == null) {
                return new JsonObject();
            }
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return new JsonObject();
            }
            JsonObject weapons = doc.getAsJsonObject("Weapons");
            if (weapons == null || !weapons.has(gunName)) {
                return new JsonObject();
            }
            JsonElement w = weapons.get(gunName);
            // A deep copy is returned so that caller edits never reach the cached doc.
            return w != null && w.isJsonObject() ? w.getAsJsonObject().deepCopy() : new JsonObject();
        } catch (Throwable t) {
            return new JsonObject();
        }
    }

    /**
     * 改/加某武器属性：整份替换 {@code Weapons[name]} → writePackFile，
     * 并反射更新全局武器表里的原始条目 → invalidate。
     */
    public static OpResult saveWeaponEntry(String typeId, String name, JsonObject entry) {
        if (!isOnServer()) {
            // Off the server, the entry is sent as its JSON text in extra, and runOpRequest parses
            // it back into an object.
            return requestOpResult("saveWeapon", typeId, name, null, entry.toString(), 0.0, 0.0, 0.0, 0.0);
        }
        MinecraftServer server = currentServer();
        if (server == null) {
            return OpResult.fail("多人模式：武器槽配置只支持单机");
        }
        ResourceLocation rl = ResourceLocation.m_135820_(typeId);
        if (rl == null) {
            return OpResult.fail("载具 id 解析失败：" + typeId);
        }
        try {
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return OpResult.fail("读不到载具原始 JSON");
            }
            JsonObject weapons = doc.getAsJsonObject("Weapons");
            if (weapons == null) {
                weapons = new JsonObject();
                doc.add("Weapons", weapons);
            }
            // The stored entry is a copy, so later changes to the caller's object do not leak into
            // the cache; a null entry becomes an empty object.
            JsonObject fresh = entry == null ? new JsonObject() : entry.deepCopy();
            weapons.add(name, fresh); // 整份替换
            // The pack file is written without a reload; the in-memory update below is what makes
            // the change visible immediately.
            writePackFile(server, rl, doc);
            // 同步更新全局武器表里的原始条目
            DefaultVehicleData data = CustomData.VEHICLE_DATA.get(typeId);
            Map<String, JsonObject> rawWeapons = rawWeapons(data);
            boolean mirrored = rawWeapons != null;
            if (mirrored) {
                // Another copy goes into global data, so the cached doc and the global map never
                // share one object.
                rawWeapons.put(name, fresh.deepCopy());
                invalidateGlobalCache(data);
            }
            status = "武器槽 ✔ " + name;
            return OpResult.ok("已保存武器槽 " + name + (mirrored ? "" : "（全局武器表反射失败，仅写文件）"));
        } catch (Throwable t) {
            LOGGER.error("[ShotPos] 保存武器槽失败 {}", name, t);
            return OpResult.fail("保存失败：" + t.getClass().getSimpleName());
        }
    }

    /** 从座位删一把武器的全部槽引用；没有别的座位再挂它时，删掉 Weapons 里该武器的定义。 */
    public static OpResult removeSeatWeapon(String typeId, int seat, String gunName) {
        if (!isOnServer()) {
            return requestOpResult("removeSeatWeapon", typeId, gunName, null, null, seat, 0.0, 0.0, 0.0);
        }
        MinecraftServer server = currentServer();
        if (server == null) {
            return OpResult.fail("多人模式：删除武器槽只支持单机");
        }
        ResourceLocation rl = ResourceLocation.m_135820_(typeId);
        if (rl == null) {
            return OpResult.fail("载具 id 解析失败：" + typeId);
        }
        try {
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return OpResult.fail("读不到载具原始 JSON");
            }
            replayValueEdits(doc, typeId, ShotPosSession.edits());
            Path backup = backupDoc(server, rl, doc);
            JsonObject s = docSeat(doc, seat);
            if (s == null) {
                return OpResult.fail("找不到座位 " + (seat + 1));
            }
            JsonArray wep = s.getAsJsonArray("Weapons");
            if (wep == null) {
                return OpResult.fail("该座位没有武器列表");
            }
            boolean removed = false;
            // Walking backwards means removing element i leaves the indexes still to be checked
            // unchanged.
            for (int i = wep.size() - 1; i >= 0; i--) { // 从尾删，删全部同名引用
                JsonElement e = wep.get(i);
                if (e != null && e.isJsonPrimitive() && gunName.equals(e.getAsString())) {
                    wep.remove(i);
                    removed = true;
                }
            }
            if (!removed) {
                return OpResult.fail("该座位没有名为 " + gunName + " 的武器槽");
            }
            // 同时删掉 Weapons 里的定义，除非另一个座位还挂着它
            JsonObject weapons = doc.getAsJsonObject("Weapons");
            boolean shared = false;
            // Every seat is checked after this seat's references were removed, so only other seats
            // can mark the weapon as shared.
            for (JsonElement other : seatsOf(doc)) {
                // contains relies on JsonPrimitive equality, so only exact string matches of the
                // name count.
                shared |= other instanceof JsonObject o && o.get("Weapons") instanceof JsonArray a
                        && a.contains(new JsonPrimitive(gunName));
            }
            if (weapons != null && !shared) {
                weapons.remove(gunName);
            }
            // The count is the number of weapon slots left in this seat after the removal.
            OpResult or = OpResult.ok("已删除座位 " + (seat + 1) + " 的武器槽 " + gunName + "（剩 " + wep.size() + " 个）");
            return commitStructure(typeId, rl, server, doc, or, backup);
        } catch (Throwable t) {
            LOGGER.error("[ShotPos] 删除武器槽失败 {}", gunName, t);
            return OpResult.fail("删除失败：" + t.getClass().getSimpleName());
        }
    }

    /**
     * 列举所有可复用武器：遍历 {@link CustomData#VEHICLE_DATA} 收集全部车辆的非空武器条目。
     * 排序：本车武器在前，再按 车型/武器名 字典序。
     */
    public static List<WeaponPreset> weaponPresets(String currentTypeId) {
        // Entries of the current vehicle are included too and marked sameVehicle; a failure
        // part-way keeps whatever was collected before it.
        List<WeaponPreset> out = new ArrayList<>();
        try {
            for (String typeId : CustomData.VEHICLE_DATA.keySet()) {
                Map<String, JsonObject> rw = rawWeapons(CustomData.VEHICLE_DATA.get(typeId));
                if (rw == null) {
                    continue;
                }
                for (Map.Entry<String, JsonObject> e : rw.entrySet()) {
                    JsonObject cfg = e.getValue();
                    if (cfg == null || cfg.size() == 0) {
                        continue; // 空条目（占位）不入库
                    }
                    out.add(new WeaponPreset(typeId, e.getKey(), cfg.deepCopy(), typeId.equals(currentTypeId)));
                }
            }
        } catch (Throwable t) {
            LOGGER.warn("[ShotPos] 扫描武器库失败", t);
        }
        // Current-vehicle weapons come first, then entries sorted by vehicle id and weapon name;
        // e.g. for current "b:y", the order is b:y/Gun, a:x/A, a:x/B.
        out.sort((a, b) -> {
            if (a.sameVehicle() != b.sameVehicle()) {
                return a.sameVehicle() ? -1 : 1;
            }
            int c = a.vehicleId().compareTo(b.vehicleId());
            return c != 0 ? c : a.weaponName().compareTo(b.weaponName());
        });
        return out;
    }

    // ============== OBB 参数：写回覆盖文件 ==============
    // 客户端提交服务端；服务端（runOnServer 内）直接改覆盖包里的 OBB[i].field。

    /**
     * OBB 向量字段写回 OBB[i].field。
     */
    public static boolean saveObbField(String typeId, int obbIdx, String field, Vec3 value) {
        if (!isOnServer()) {
            // Off the server this returns true once the request is sent, not once it has been
            // written.
            return submitObbField("obbVec", typeId, obbIdx, field, value, 0, null);
        }
        try {
            MinecraftServer server = currentServer();
            ResourceLocation rl = ResourceLocation.m_135820_(typeId);
            if (server == null || rl == null) {
                return false;
            }
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return false;
            }
            // The path is "OBB[i].field"; a false result means it could not be patched, which is
            // logged as the field missing from the file.
            if (!ShotPosJson.patchByPath(doc, "OBB[" + obbIdx + "]." + field, value)) {
                LOGGER.warn("[OBB] 文件里没有 OBB[{}].{}", obbIdx, field);
                return false;
            }
            writePackFile(server, rl, doc);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[OBB] 写 OBB[{}].{} 失败", obbIdx, field, t);
            return false;
        }
    }

    /** OBB 数值字段写回。 */
    public static boolean saveObbNumberField(String typeId, int obbIdx, String field, double value) {
        if (!isOnServer()) {
            return submitObbField("obbNum", typeId, obbIdx, field, null, value, null);
        }
        try {
            MinecraftServer server = currentServer();
            ResourceLocation rl = ResourceLocation.m_135820_(typeId);
            if (server == null || rl == null) {
                return false;
            }
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return false;
            }
            // The number is stored as a double JsonPrimitive at "OBB[i].field"; a path that cannot
            // be patched returns false.
            if (!ShotPosJson.patchJsonByPath(doc, "OBB[" + obbIdx + "]." + field, new JsonPrimitive(value))) {
                LOGGER.warn("[OBB] 文件里没有 OBB[{}].{}", obbIdx, field);
                return false;
            }
            writePackFile(server, rl, doc);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[OBB] 写 OBB[{}].{} 失败", obbIdx, field, t);
            return false;
        }
    }

    /** OBB 字符串字段写回。 */
    public static boolean saveObbStringField(String typeId, int obbIdx, String field, String value) {
        if (!isOnServer()) {
            return submitObbField("obbStr", typeId, obbIdx, field, null, 0, value);
        }
        try {
            MinecraftServer server = currentServer();
            ResourceLocation rl = ResourceLocation.m_135820_(typeId);
            if (server == null || rl == null) {
                return false;
            }
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return false;
            }
            // A path that cannot be patched returns false without a log line, unlike the vector
            // and number variants.
            if (!ShotPosJson.patchStringByPath(doc, "OBB[" + obbIdx + "]." + field, value)) {
                return false;
            }
            writePackFile(server, rl, doc);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[OBB] 写 OBB[{}].{} 失败", obbIdx, field, t);
            return false;
        }
    }

    /**
     * 客户端提交 OBB 改动：
     * <ul>
     *   <li>{@code obbVec}：value → x/y/z</li>
     *   <li>{@code obbNum}：数值 → x</li>
     *   <li>{@code obbStr}：字符串 → argB</li>
     * </ul>
     * 字段名放 argA，OBB 下标放 num。
     */
    private static boolean submitObbField(String op, String typeId, int obbIdx, String field,
                                          Vec3 vec, double num, String text) {
        // The request reuses the generic OpRequest slots, so runOpRequest must read the same slots
        // back: the field name in argA, the index in num, and the value in x/y/z or argB.
        try {
            ShotPosPackets.OpRequest req = new ShotPosPackets.OpRequest();
            req.op = op;
            req.typeId = typeId;
            req.argA = field;
            req.argB = text;        // 字符串值
            req.num = obbIdx;       // OBB 下标
            if (vec != null) {
                req.x = vec.f_82479_;
                req.y = vec.f_82480_;
                req.z = vec.f_82481_;
            } else {
                req.x = num;        // 数值值（复用坐标槽）
                req.y = 0;
                req.z = 0;
            }
            // Setting status here reports only the hand-off; the server's reply later replaces it
            // through acceptServerResult.
            req.hasLocal = true;
            NetworkHandler.sendToServer(req);
            status = "已提交服务端：OBB " + field;
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[OBB] 提交 {} 到服务端失败", field, t);
            return false;
        }
    }

    /** 让 SBW 对该数据对象的 JSON 缓存失效，使内存改动生效（失败忽略）。 */
    static void invalidateGlobalCache(Object mappedData) {
        // Drops SBW's cached JSON for this data object so in-memory edits are picked up; every
        // failure is ignored, because the in-memory edit has already been made.
        if (mappedData == null) {
            return;
        }
        try {
            DataLoader.JSON_OBJECT_CACHE.invalidate(mappedData);
        } catch (Throwable ignored) { }
    }

    /**
     * A negative index, an index past the end, or an exception while reading seats all give null.
     */
    private static SeatInfo seatAt(DefaultVehicleData data, int index) {
        if (data == null || index < 0) {
            return null;
        }
        try {
            List<SeatInfo> seats = data.seats();
            return seats != null && index < seats.size() ? seats.get(index) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** 写 Seats[seat].field 字符串值并写回覆盖包。 */
    private static boolean writeSeatValue(String typeId, int seat, String field, String value) {
        // Patches "Seats[i].<field>" as a string in the cached doc and writes the pack; any
        // failure is logged and reported as false.
        try {
            MinecraftServer server = currentServer();
            if (server == null) {
                return false;
            }
            ResourceLocation rl = ResourceLocation.m_135820_(typeId);
            if (rl == null) {
                return false;
            }
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return false;
            }
            if (!ShotPosJson.patchStringByPath(doc, "Seats[" + seat + "]." + field, value)) {
                return false;
            }
            writePackFile(server, rl, doc);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[ShotPos] 写座位字段失败 {} Seats[{}].{}", typeId, seat, field, t);
            return false;
        }
    }

    /** 写座位相机（没有则新建 CameraPos；transform 非空时一并写入）。 */
    private static boolean writeSeatCamera(String typeId, int seat, String transform, Vec3 target) {
        try {
            MinecraftServer server = currentServer();
            if (server == null) {
                return false;
            }
            ResourceLocation rl = ResourceLocation.m_135820_(typeId);
            if (rl == null) {
                return false;
            }
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return false;
            }
            JsonObject s = docSeat(doc, seat);
            if (s == null) {
                return false;
            }
            // The CameraPos object is created before patching, so the path helpers find a parent
            // at "Seats[i].CameraPos".
            JsonObject cam = s.getAsJsonObject("CameraPos");
            if (cam == null) {
                cam = new JsonObject();
                s.add("CameraPos", cam);
            }
            String base = "Seats[" + seat + "].CameraPos.";
            // Transform is written only when one is given; the patch results below are not
            // checked, and the pack is written regardless.
            if (transform != null && !transform.isBlank()) {
                ShotPosJson.patchStringByPath(doc, base + "Transform", transform);
            }
            ShotPosJson.patchByPath(doc, base + "Position", target);
            ShotPosJson.patchBooleanByPath(doc, base + "UseFixedCameraPos", true);
            ShotPosJson.patchBooleanByPath(doc, base + "UseSimulate3P", false);
            writePackFile(server, rl, doc);
            return true;
        } catch (Throwable t) {
            LOGGER.warn("[ShotPos] 写座位相机失败 {} Seats[{}]", typeId, seat, t);
            return false;
        }
    }

    /**
     * A missing Seats array, an out-of-range index, or a seat that is not an object gives null.
     */
    private static JsonObject docSeat(JsonObject doc, int index) {
        JsonArray seats = seatsOf(doc);
        if (seats == null || index < 0 || index >= seats.size()) {
            return null;
        }
        return seats.get(index) instanceof JsonObject obj ? obj : null;
    }

    /** 结构改动收尾：写盘 → 诊断 → 丢弃会话缓存 → 在服务线程重载数据包，重载完再诊断一次。 */
    private static OpResult commitStructure(String typeId, ResourceLocation rl, MinecraftServer server,
                                            JsonObject doc, OpResult result, Path backup) throws IOException {
        // The file is written before the reload is scheduled, so the reload reads the new
        // structure.
        writePackFile(server, rl, doc);
        queueChat(diagnose(typeId, "写盘后"));
        // Drops this vehicle's editing session and the data cache, because seat and muzzle indexes
        // may have shifted and old edit keys would point at the wrong elements.
        ShotPosSession.dropSession(typeId);
        ShotPosSession.invalidateDataCache();
        // The reload is queued on the server thread, so this method returns before it runs. The
        // after-reload diagnostics are queued again once the reload future completes.
        server.execute(() -> reloadDatapack(server, () -> {
            ShotPosSession.clearServerEntityCaches(server);
            queueChat(diagnose(typeId, "重载后") + "  [重载完成]");
            ShotPosSession.markClientCachesDirty();
            verifyOverrideWins(server, rl.toString());
        }));
        String msg = result.message() + "\u3000[已写盘 · 当场生效]"
                + (backup == null ? "" : "\u3000备份：" + backup.getFileName());
        status = "结构改动 ✔ " + result.message();
        LOGGER.info("[ShotPos] {}（{}）{}", result.message(), typeId, backup == null ? "" : "备份 " + backup);
        return OpResult.ok(msg);
    }

    /** 座位 / 炮口的增删：服务端改载具 JSON 并提交。 */
    private static OpResult structural(String typeId, String editId, boolean insert, String transformName,
                                       Vec3 currentValue) {
        // Shared by insert and delete, so both follow the same sequence: load doc, diagnose,
        // replay session edits, back up, mutate, commit.
        MinecraftServer server = currentServer();
        if (server == null) {
            return OpResult.fail("多人模式：增删只支持单机（数据在服务端存档里）");
        }
        ResourceLocation rl = ResourceLocation.m_135820_(typeId);
        if (rl == null) {
            return OpResult.fail("载具 id 解析失败：" + typeId);
        }
        try {
            JsonObject doc = ensureDoc(server, typeId, rl);
            if (doc == null) {
                return OpResult.fail("读不到载具原始 JSON，无法增删");
            }
            diagnose(typeId, "改动前");
            // Replayed coordinates stay in the cached doc even if the structural change below
            // fails.
            replayValueEdits(doc, typeId, ShotPosSession.edits());
            Path backup = backupDoc(server, rl, doc);
            // A failed insert or delete returns without writing, so the pack file keeps its
            // previous contents.
            OpResult or = insert ? doInsert(doc, editId, transformName, currentValue) : doDelete(doc, editId);
            if (!or.ok()) {
                return or;
            }
            return commitStructure(typeId, rl, server, doc, or, backup);
        } catch (Throwable t) {
            LOGGER.error("[ShotPos] 增删失败", t);
            status = "结构改动 ✘";
            return OpResult.fail("增删失败：" + t.getClass().getSimpleName());
        }
    }

    private static OpResult doDelete(JsonObject doc, String editId) {
        Matcher seatM = SEAT_FIELD_PATH.matcher(editId);
        if (seatM.matches()) {
            // Only a seat's Position handle deletes the seat; other seat fields, such as camera
            // paths that reach here, are refused.
            if (!seatM.group(2).equals("Position")) {
                return OpResult.fail("这一条不支持在这里删除（瞄准青色/紫色相机框按 Del 可删相机字段）");
            }
            int index = Integer.parseInt(seatM.group(1));
            JsonArray seats = seatsOf(doc);
            if (seats == null || index >= seats.size()) {
                return OpResult.fail("座位下标越界");
            }
            // Removing a seat shifts every later seat down by one index, which is why
            // commitStructure drops the session.
            seats.remove(index);
            return OpResult.ok("已删除 座位 " + (index + 1) + "（剩 " + seats.size() + " 个）");
        }
        Matcher weaponM = WEAPON_POSITION_PATH.matcher(editId);
        if (weaponM.matches()) {
            String weaponName = weaponM.group(1);
            int index = Integer.parseInt(weaponM.group(2));
            JsonObject gun = weaponOf(doc, weaponName);
            if (gun == null) {
                return OpResult.fail("找不到武器 " + weaponName);
            }
            JsonObject shootPos = gun.getAsJsonObject("ShootPos");
            if (shootPos == null) {
                return OpResult.fail("武器 " + weaponName + " 的 ShootPos 来自 Template 继承，请先给它自己的 ShootPos");
            }
            JsonArray positions = shootPos.getAsJsonArray("Positions");
            if (positions == null || index >= positions.size()) {
                return OpResult.fail("炮口下标越界");
            }
            // With more than one muzzle, only that muzzle and its paired direction go. The message
            // shows the count after removal, so removing one of three reports 2 left.
            if (positions.size() > 1) {
                removeWeaponPosition(shootPos, index);
                return OpResult.ok("已删除 " + weaponName + " 的炮口 #" + index + "（剩 " + positions.size() + " 个）");
            }
            // 最后一个炮口：连武器一起删，并从座位的武器列表里摘掉
            doc.getAsJsonObject("Weapons").remove(weaponName);
            int cleaned = removeWeaponFromSeats(doc, weaponName);
            return OpResult.ok("已删除武器 " + weaponName + "，并从 " + cleaned + " 个座位的武器列表中移除");
        }
        return OpResult.fail("该坐标不支持删除");
    }

    private static OpResult doInsert(JsonObject doc, String editId, String transformName, Vec3 currentValue) {
        Matcher seatM = SEAT_FIELD_PATH.matcher(editId);
        if (seatM.matches()) {
            if (!seatM.group(2).equals("Position")) {
                return OpResult.fail("座位相机不支持新增（复制座位即可，相机会一起复制）");
            }
            int index = Integer.parseInt(seatM.group(1));
            JsonArray seats = seatsOf(doc);
            if (seats == null || index >= seats.size()) {
                return OpResult.fail("座位下标越界");
            }
            // The copy carries the whole seat, including its camera and weapon list, and is offset
            // by +0.5 on local Z.
            JsonElement copy = seats.get(index).deepCopy();
            offsetSeatPosition(copy, 0.5);
            // Inserted right after the original: copying seat index 1 reports "座位 2 后新增副本 座位 3".
            insertArrayElement(seats, index + 1, copy);
            return OpResult.ok("已在 座位 " + (index + 1) + " 后新增副本 座位 " + (index + 2)
                    + "（沿局部 Z 偏移 0.5，拖动调整）");
        }
        Matcher weaponM = WEAPON_POSITION_PATH.matcher(editId);
        if (weaponM.matches()) {
            String weaponName = weaponM.group(1);
            int index = Integer.parseInt(weaponM.group(2));
            JsonObject gun = weaponOf(doc, weaponName);
            if (gun == null) {
                return OpResult.fail("找不到武器 " + weaponName);
            }
            JsonObject shootPos = gun.getAsJsonObject("ShootPos");
            // When ShootPos is inherited from a template, the index in editId is not used; a fresh
            // local ShootPos with two muzzles is built from the current coordinate.
            if (shootPos == null) {
                // ShootPos 来自 Template 继承：用当前坐标建一份本地 ShootPos（两个炮口）
                if (currentValue == null) {
                    return OpResult.fail("武器 " + weaponName + " 的 ShootPos 来自 Template 继承，且拿不到当前坐标，无法新增");
                }
                // A null or blank transform falls back to "Default", and it is used both for
                // ShootPos.Transform and for both Directions entries.
                String tf = (transformName == null || transformName.isBlank()) ? "Default" : transformName;
                JsonObject created = new JsonObject();
                created.addProperty("Transform", tf);
                JsonArray createdPositions = new JsonArray();
                createdPositions.add(ShotPosJson.vecToJson(currentValue));
                // The second muzzle is a copy of the first offset on Z: a current value of (1, 2,
                // 3) gives muzzles (1, 2, 3) and (1, 2, 3.5).
                JsonElement second = createdPositions.get(0).deepCopy();
                offsetVec(second, 0.5);
                createdPositions.add(second);
                JsonArray createdDirections = new JsonArray();
                createdDirections.add(new JsonPrimitive(tf));
                createdDirections.add(new JsonPrimitive(tf));
                created.add("Positions", createdPositions);
                created.add("Directions", createdDirections);
                gun.add("ShootPos", created);
                return OpResult.ok("武器 " + weaponName
                        + " 原本靠 Template 继承 ShootPos，已为它建本地 ShootPos：炮口 #0 = 当前坐标、#1 = 沿局部 Z +0.5（枢轴 "
                        + tf + "）");
            }
            JsonArray positions = shootPos.getAsJsonArray("Positions");
            // The index must point at an existing muzzle; the copy is then inserted directly after
            // it.
            if (positions == null || index >= positions.size()) {
                return OpResult.fail("炮口下标越界");
            }
            JsonElement copy = positions.get(index).deepCopy();
            offsetVec(copy, 0.5);
            insertWeaponPosition(shootPos, index, copy);
            return OpResult.ok("已给 " + weaponName + " 新增炮口 #" + (index + 1) + "（沿局部 Z 偏移 0.5，拖动调整）");
        }
        return OpResult.fail("该坐标不支持新增");
    }

    private static JsonArray seatsOf(JsonObject doc) {
        // getAsJsonArray throws when "Seats" exists but is not an array; that case is reported as
        // null, like a missing key.
        try {
            return doc.getAsJsonArray("Seats");
        } catch (Throwable t) {
            return null;
        }
    }

    private static JsonObject weaponOf(JsonObject doc, String weaponName) {
        // If "Weapons" or the named entry exists but is not an object, the exception propagates to
        // the caller's catch.
        JsonObject weapons = doc.getAsJsonObject("Weapons");
        return weapons == null ? null : weapons.getAsJsonObject(weaponName);
    }

    /** 从所有座位的 Weapons 列表删掉该武器名，返回涉及的座位数。 */
    private static int removeWeaponFromSeats(JsonObject doc, String weaponName) {
        // Counts seats whose list actually contained the name; all references in one seat count
        // once.
        JsonArray seats = seatsOf(doc);
        if (seats == null) {
            return 0;
        }
        int cleaned = 0;
        for (JsonElement seatEl : seats) {
            if (!(seatEl instanceof JsonObject s) || !(s.get("Weapons") instanceof JsonArray wep)) {
                continue;
            }
            boolean removed = false;
            for (int i = wep.size() - 1; i >= 0; i--) {
                JsonElement e = wep.get(i);
                if (e != null && e.isJsonPrimitive() && weaponName.equals(e.getAsString())) {
                    wep.remove(i);
                    removed = true;
                }
            }
            if (removed) {
                cleaned++;
            }
        }
        return cleaned;
    }

    /** 删一个炮口；Directions 与 Positions 等长时同步删对应朝向。 */
    private static void removeWeaponPosition(JsonObject shootPos, int index) {
        // Directions are treated as paired only when the two arrays had equal length before the
        // removal. Three positions and three directions lose the same index; a single shared
        // direction is kept.
        JsonArray positions = shootPos.getAsJsonArray("Positions");
        JsonArray directions = shootPos.getAsJsonArray("Directions");
        boolean paired = directions != null && positions != null && directions.size() == positions.size();
        positions.remove(index);
        if (paired && index < directions.size()) {
            directions.remove(index);
        }
    }

    /** 在 index 之后插入炮口副本；Directions 与 Positions 等长时同步复制朝向。 */
    private static void insertWeaponPosition(JsonObject shootPos, int index, JsonElement positionCopy) {
        // The direction copy is taken before inserting and only when the arrays are paired;
        // otherwise only Positions grows.
        JsonArray positions = shootPos.getAsJsonArray("Positions");
        JsonArray directions = shootPos.getAsJsonArray("Directions");
        boolean paired = directions != null && positions != null && directions.size() == positions.size();
        JsonElement directionCopy = paired && index < directions.size() ? directions.get(index).deepCopy() : null;
        insertArrayElement(positions, index + 1, positionCopy);
        if (directionCopy != null) {
            insertArrayElement(directions, index + 1, directionCopy);
        }
    }

    /** JsonArray 没有按下标插入，重建一遍。 */
    private static void insertArrayElement(JsonArray arr, int index, JsonElement el) {
        // Example: [a,b,c] with index 1 becomes [a,x,b,c], and index 3 or more appends to give
        // [a,b,c,x].
        JsonArray rebuilt = new JsonArray();
        for (int i = 0; i < arr.size(); i++) {
            if (i == index) {
                rebuilt.add(el);
            }
            rebuilt.add(arr.get(i));
        }
        if (index >= arr.size()) {
            rebuilt.add(el);
        }
        // The original array is emptied and refilled instead of replaced, so the JsonArray
        // referenced inside the doc is updated in place.
        while (arr.size() > 0) {
            arr.remove(0);
        }
        for (JsonElement e : rebuilt) {
            arr.add(e);
        }
    }

    private static void offsetSeatPosition(JsonElement seat, double dz) {
        // Only the seat's own Position is shifted; a copied camera keeps its original coordinates.
        if (seat instanceof JsonObject obj) {
            offsetVec(obj.get("Position"), dz);
        }
    }

    /** 把坐标（[x,y,z] 数组或 {x,y,z} 对象）的 z 加上 dz。 */
    private static void offsetVec(JsonElement vec, double dz) {
        // [1, 2, 3] with dz 0.5 becomes [1, 2, 3.5], and {"z":3} becomes {"z":3.5}; any other
        // shape, or a non-numeric z, is left unchanged.
        try {
            if (vec instanceof JsonArray arr && arr.size() >= 3) {
                arr.set(2, new JsonPrimitive(arr.get(2).getAsDouble() + dz));
            } else if (vec instanceof JsonObject obj && obj.has("z")) {
                obj.addProperty("z", obj.get("z").getAsDouble() + dz);
            }
        } catch (Throwable ignored) {
        }
    }

    /** 改动前把 doc 备份到存档下 sbw_shotpos_backup/，失败返回 null。 */
    private static Path backupDoc(MinecraftServer server, ResourceLocation rl, JsonObject doc) {
        try {
            // Backups go to a "sbw_shotpos_backup" folder next to the pack folder, outside the
            // pack, so they are never loaded as data.
            Path dir = server.m_129843_(LevelResource.f_78180_).resolve("sbw_shotpos_backup");
            Files.createDirectories(dir);
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The name is "<path with '/' replaced by '_'>_<yyyyMMdd_HHmmss>.json"; two backups of
            // the same vehicle in the same second overwrite each other.
            Path file = dir.resolve(rl.m_135815_().replace('/', '_') + "_" + stamp + ".json");
            Files.writeString(file, GSON.toJson(doc), StandardCharsets.UTF_8);
            return file;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String reloadDatapack(MinecraftServer server) {
        // Same reload, with no work queued afterwards.
        return reloadDatapack(server, null);
    }

    /**
     * 刷新包仓库、确保覆盖包被选中，再重载数据包；重载完成后在服务线程执行 afterReload。
     * 返回状态文本（成功为“数据包已重载”）。
     */
    private static String reloadDatapack(MinecraftServer server, Runnable afterReload) {
        // The repository is refreshed first so that a pack folder created by this session's first
        // write can be discovered and selected.
        try {
            PackRepository repo = server.m_129891_();
            repo.m_10506_();
            // The current selection is copied and the available pack ids ending in PACK_NAME are
            // added, so the override joins the selection without dropping other selected packs.
            List<String> ids = new ArrayList<>(repo.m_10523_());
            boolean added = false;
            for (String availableId : repo.m_10514_()) {
                if (availableId.endsWith(PACK_NAME) && !ids.contains(availableId)) {
                    ids.add(availableId);
                    added = true;
                }
            }
            boolean found = ids.stream().anyMatch(id -> id.endsWith(PACK_NAME));
            // If the pack is still not among the ids, the reload is skipped and the edits appear
            // only after the world is loaded again.
            if (!found) {
                LOGGER.warn("[ShotPos] 未找到覆盖包 {}，跳过重载（改动仍需重进世界生效）", PACK_NAME);
                return "未找到数据包，未重载";
            }
            // The reload runs asynchronously. afterReload is queued on the server thread whether
            // the future failed or not, so diagnostics also run after a failed reload.
            server.m_129861_(ids).whenComplete((unused, error) -> {
                if (error != null) {
                    LOGGER.error("[诊断] 数据包重载抛异常（数据会保持旧值）", error);
                } else {
                    LOGGER.info("[诊断] 数据包重载 future 正常完成");
                }
                if (afterReload != null) {
                    try {
                        server.execute(afterReload);
                    } catch (Throwable t) {
                        LOGGER.warn("[诊断] 重载后收尾任务提交失败（服务器正在关闭？）", t);
                    }
                }
            });
            // The reload has been started at this point, not finished; completion is observed only
            // in the whenComplete callback above.
            LOGGER.info("[ShotPos] 数据包重载完成（新加入选中={}）", added);
            return "数据包已重载";
        } catch (Throwable t) {
            LOGGER.warn("[ShotPos] 重载数据包失败", t);
            return "重载失败";
        }
    }

    /** 把全部坐标编辑导出到 config/sbw_addition/shotpos_export.json；没有可导出的返回 false。 */
    private static boolean writeExport(Map<String, Vec3> allEdits) throws IOException {
        // An empty map, or one with only skipped keys, returns false and leaves any existing
        // export file untouched.
        if (allEdits.isEmpty()) {
            return false;
        }
        JsonObject root = new JsonObject();
        root.addProperty("_readme",
                "vehicle-addition 载具坐标导出（炮口 / 座位 / 座位相机）：把 entries[].position 抄回对应 jsonPath；整份覆盖数据包在同存档 datapacks/sbw_shotpos/ 下");
        JsonArray entries = new JsonArray();
        // Copying into a TreeMap sorts entries by key, so the export lists vehicles and paths in a
        // stable order.
        for (Map.Entry<String, Vec3> e : new TreeMap<>(allEdits).entrySet()) {
            int bar = e.getKey().indexOf('|');
            // Keys with no vehicle before '|' or no path after it are skipped, for example "|x" or
            // "tank|", and so are OBB keys, which are not positions to copy back.
            if (bar <= 0 || bar >= e.getKey().length() - 1 || isObbEditKey(e.getKey())) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("vehicle", e.getKey().substring(0, bar));
            entry.addProperty("jsonPath", e.getKey().substring(bar + 1));
            entry.add("position", ShotPosJson.vecToJson(e.getValue()));
            entries.add(entry);
        }
        if (entries.isEmpty()) {
            return false;
        }
        root.add("entries", entries);
        // The file is replaced as a whole each time, so it holds only the edits passed in this
        // call, not earlier exports.
        Path file = FMLPaths.GAMEDIR.get().resolve("config").resolve("sbw_addition").resolve("shotpos_export.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, GSON.toJson(root), StandardCharsets.UTF_8);
        LOGGER.info("[ShotPos] 已导出 {}（{} 条改动）", file, entries.size());
        return true;
    }
}
