/*
 * Defines the three messages used to edit ShotPos data: EditBatch and OpRequest travel from a
 * client to the server, and Result carries a text reply back. In each class, decode reads fields
 * in exactly the order and with the same length limits that encode wrote them, so the two methods
 * must change together. Both request handlers defer their work through enqueueWork, reply with a
 * Result to the sender alone when DevDebugSync.canEdit denies them, and otherwise hand the data to
 * ShotPosPersistence. A non-empty OpRequest outcome is broadcast to every player rather than only
 * to the sender.
 */
package LOL_141.sbw_addition.network;

import LOL_141.sbw_addition.compat.DevDebugSync;
import LOL_141.sbw_addition.compat.ShotPosPersistence;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

/**
 * ShotPos 数据编辑相关数据包集合。
 *
 * 三个独立的入站/出站数据包合在一个类里：
 *   - {@link EditBatch}：C2S，客户端 → 服务端批量提交某个类型的改动。
 *   - {@link Result}：S2C，服务端 → 客户端，反馈操作结果文本。
 *   - {@link OpRequest}：C2S，客户端 → 服务端请求执行单项操作。
 *
 * 注：改动主体使用 Gson 序列化字符串传输；服务端在 {@code ctx.enqueueWork} 内做权限校验，
 * 只有具备编辑权限的玩家才能修改数据。
 */
public final class ShotPosPackets {

    /**
     * Gson instances can be shared across threads, so one instance serves both the client-side
     * constructor and the server-side parsing.
     */
    private static final Gson GSON = new Gson();

    private ShotPosPackets() {
    }

    /* ========================================================================== */
    /*  C2S：批量更新数据                                                         */
    /* ========================================================================== */

    /**
     * 客户端编辑完成后整包回传改动。
     *
     * <pre>
     *   String typeId  ：目标类型
     *   String payload ：Gson 序列化的 Map&lt;String, double[]&gt;
     * </pre>
     */
    public static class EditBatch {
        /**
         * A null value is written as "", so the server receives an empty string, never null.
         */
        public String typeId;
        /**
         * A JSON object of keys to double arrays, e.g. {"a":[1.0,2.0,3.0]}; a null value is sent
         * as "{}".
         */
        public String payload;

        /**
         * Used by decode, which then fills the public fields directly.
         */
        public EditBatch() {
        }

        public EditBatch(String typeId, Map<String, double[]> edits) {
            this.typeId = typeId;
            // Serialized once on the client; the map's entry order becomes the JSON key order.
            this.payload = GSON.toJson(edits);
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130070_(typeId == null ? "" : typeId);
            // decode passes the same 0x100000 limit, so both sides must be changed together.
            buf.m_130072_(payload == null ? "{}" : payload, 0x100000);
        }

        public static EditBatch decode(FriendlyByteBuf buf) {
            EditBatch p = new EditBatch();
            // Read back in the order encode wrote them: typeId, then payload.
            p.typeId = buf.m_130277_();
            p.payload = buf.m_130136_(0x100000);
            return p;
        }

        public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            // The permission check, parsing and apply all run inside the queued work, not on the
            // thread that decoded the packet.
            ctx.enqueueWork(() -> {
                ServerPlayer sender = ctx.getSender();
                // A null sender, such as a packet not sent by a player, ends the work with no
                // reply.
                MinecraftServer server = sender == null ? null : sender.f_8924_;
                if (server == null) return;
                // A denied sender alone gets the message, and nothing is parsed or applied.
                if (!DevDebugSync.canEdit(sender)) {
                    NetworkHandler.sendToPlayer(new Result("只有管理员（2 级权限）才能修改载具数据"), sender);
                    return;
                }
                Map<String, double[]> edits;
                try {
                    // Parsing into a LinkedHashMap keeps the JSON key order, so edits reach
                    // applyEditsOnServer in the order the client built them.
                    edits = GSON.fromJson(payload,
                            new TypeToken<LinkedHashMap<String, double[]>>() {
                            }.getType());
                } catch (Throwable t) {
                    // Any parse failure, including malformed JSON, stops here after telling the
                    // sender, and no edit is applied.
                    NetworkHandler.sendToPlayer(new Result("改动数据解析失败"), sender);
                    return;
                }
                ShotPosPersistence.applyEditsOnServer(server, typeId, edits);
            });
            // Marked handled at once, outside the queued lambda, whether or not that work has run
            // yet.
            ctx.setPacketHandled(true);
        }
    }

    /* ========================================================================== */
    /*  C2S：单项操作请求                                                         */
    /* ========================================================================== */

    /**
     * 在服务端执行的单次操作请求。本类只承载动作描述 + 必要数值，具体实现由
     * {@link ShotPosPersistence#runOpRequest} 完成；执行结果非空时广播给所有在线玩家。
     */
    public static class OpRequest {
        /**
         * Names the operation; runOpRequest decides what each of the other values means for it.
         */
        public String op;
        public String typeId;
        public String editId;
        public String transform;
        public String label;
        /**
         * argA, argB, extra and num are not set by of(); callers assign them on the returned
         * object, otherwise they travel as "" and 0.0.
         */
        public String argA;
        public String argB;
        public String extra;
        public double num;
        public double x;
        public double y;
        public double z;
        /**
         * True only when of() received at least three values; the server then passes a Vec3,
         * otherwise null.
         */
        public boolean hasLocal;

        public static OpRequest of(String op, String typeId, String editId, String transform,
                                  String label, double[] local) {
            OpRequest p = new OpRequest();
            p.op = op;
            p.typeId = typeId;
            p.editId = editId;
            p.transform = transform;
            p.label = label;
            // A null or shorter array leaves x, y, z at 0.0 and hasLocal false, and values past
            // the third are dropped, so {1, 2, 3, 4} sends (1, 2, 3).
            if (local != null && local.length >= 3) {
                p.x = local[0];
                p.y = local[1];
                p.z = local[2];
                p.hasLocal = true;
            }
            return p;
        }

        public void encode(FriendlyByteBuf buf) {
            buf.m_130070_(op == null ? "" : op);
            buf.m_130070_(typeId == null ? "" : typeId);
            buf.m_130070_(editId == null ? "" : editId);
            buf.m_130070_(transform == null ? "" : transform);
            buf.m_130070_(label == null ? "" : label);
            // argA and argB are capped at 0x2000 and extra at 0x100000, and decode uses the same
            // limits in the same positions.
            buf.m_130072_(argA == null ? "" : argA, 0x2000);
            buf.m_130072_(argB == null ? "" : argB, 0x2000);
            buf.m_130072_(extra == null ? "" : extra, 0x100000);
            buf.writeDouble(num);
            // x, y and z are written even when hasLocal is false, so the layout has a fixed tail
            // and decode always reads all three.
            buf.writeBoolean(hasLocal);
            buf.writeDouble(x);
            buf.writeDouble(y);
            buf.writeDouble(z);
        }

        public static OpRequest decode(FriendlyByteBuf buf) {
            OpRequest p = new OpRequest();
            p.op = buf.m_130277_();
            p.typeId = buf.m_130277_();
            p.editId = buf.m_130277_();
            p.transform = buf.m_130277_();
            p.label = buf.m_130277_();
            p.argA = buf.m_130136_(0x2000);
            p.argB = buf.m_130136_(0x2000);
            p.extra = buf.m_130136_(0x100000);
            p.num = buf.readDouble();
            p.hasLocal = buf.readBoolean();
            p.x = buf.readDouble();
            p.y = buf.readDouble();
            p.z = buf.readDouble();
            return p;
        }

        public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                ServerPlayer sender = ctx.getSender();
                MinecraftServer server = sender == null ? null : sender.f_8924_;
                if (server == null) return;
                if (!DevDebugSync.canEdit(sender)) {
                    NetworkHandler.sendToPlayer(new Result("只有管理员（2 级权限）才能修改载具数据"), sender);
                    return;
                }
                // A one-element array lets the lambda below store its result, since a lambda
                // cannot assign a local; it starts as "" so that nothing is broadcast if it is
                // never set.
                final String[] msg = new String[]{""};
                // msg[0] is read as soon as runOnServer returns, so only a result stored by then
                // is broadcast.
                ShotPosPersistence.runOnServer(server, () -> {
                    msg[0] = ShotPosPersistence.runOpRequest(op, typeId, editId, transform, label,
                            hasLocal ? new Vec3(x, y, z) : null, argA, argB, extra, num);
                });
                // A null or empty result sends nothing; anything else goes to every player through
                // broadcastShotPosResult.
                if (msg[0] != null && !msg[0].isEmpty()) {
                    NetworkHandler.broadcastShotPosResult(server, msg[0]);
                }
            });
            ctx.setPacketHandled(true);
        }
    }

    /* ========================================================================== */
    /*  S2C：操作结果                                                              */
    /* ========================================================================== */

    /**
     * 服务端向客户端反馈的纯文本结果消息。
     */
    public static class Result {
        public String message;

        public Result() {
        }

        public Result(String message) {
            this.message = message;
        }

        public void encode(FriendlyByteBuf buf) {
            // The 0x1000 limit matches decode, and a null message is sent as "".
            buf.m_130072_(message == null ? "" : message, 0x1000);
        }

        public static Result decode(FriendlyByteBuf buf) {
            Result p = new Result();
            p.message = buf.m_130136_(0x1000);
            return p;
        }

        public void handle(Supplier<NetworkEvent.Context> ctxSupplier) {
            NetworkEvent.Context ctx = ctxSupplier.get();
            ctx.enqueueWork(() -> {
                // Only receipt on the client passes the message on; on the server the packet is
                // just marked handled.
                if (ctx.getDirection().getReceptionSide().isClient()) {
                    ShotPosPersistence.acceptServerResult(message);
                }
            });
            ctx.setPacketHandled(true);
        }
    }
}
