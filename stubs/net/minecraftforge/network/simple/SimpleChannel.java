// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel: every message is encoded into a real FriendlyByteBuf,
// decoded, and handled on the other logical side of this one JVM.
package net.minecraftforge.network.simple;

import java.util.*;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    /** The server player of the local client (set by the host on login); null: no client connected. */
    public static ServerPlayer localPlayer;
    /** Every message sent to a player, as decoded on arrival. */
    public static final Map<ServerPlayer, List<Object>> SENT = new LinkedHashMap<>();
    /** Stand-in: while true, messages for the local client wait, as over a real connection, until deliverToClient() (the host's next client tick). */
    public static boolean deferToClient;
    private static final List<Runnable> PENDING = new ArrayList<>();

    private record Message<M>(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                              BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {}

    public final ResourceLocation name;
    public final String version;
    private final Map<Integer, Message<?>> byId = new TreeMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name, String version, Predicate<String> clientAccepts, Predicate<String> serverAccepts) {
        if (!clientAccepts.test(version) || !serverAccepts.test(version))
            throw new IllegalStateException("Channel " + name + " rejects its own protocol version " + version);
        this.name = name;
        this.version = version;
    }

    public <M> void registerMessage(int id, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, M> decoder,
                                    BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        if (id < 0 || id > 255 || byId.containsKey(id) || byType.containsKey(type))
            throw new IllegalArgumentException("Bad or duplicate message " + id + " " + type.getName() + " on " + name);
        Message<M> m = new Message<>(id, type, encoder, decoder, handler);
        byId.put(id, m);
        byType.put(type, m);
    }

    /** Message id -> type, for the host's report. */
    public Map<Integer, Class<?>> messageTypes() {
        Map<Integer, Class<?>> out = new TreeMap<>();
        byId.forEach((id, m) -> out.put(id, m.type));
        return out;
    }

    public void sendToServer(Object message) {
        if (localPlayer != null) handle(transmit(message), NetworkDirection.PLAY_TO_SERVER, localPlayer);
    }

    public void send(PacketDistributor.PacketTarget target, Object message) {
        for (ServerPlayer player : target.players()) {
            Object received = transmit(message);
            SENT.computeIfAbsent(player, p -> new ArrayList<>()).add(received);
            if (player == localPlayer) {
                if (deferToClient) PENDING.add(() -> handle(received, NetworkDirection.PLAY_TO_CLIENT, null));
                else handle(received, NetworkDirection.PLAY_TO_CLIENT, null);
            }
        }
    }

    /** Handles the messages held for the local client, in the order they were sent. */
    public static void deliverToClient() {
        List<Runnable> held = new ArrayList<>(PENDING);
        PENDING.clear();
        held.forEach(Runnable::run);
    }

    /** Encodes (id byte + encoder) into a fresh buffer and decodes what the receiver would read. */
    @SuppressWarnings("unchecked")
    private Object transmit(Object message) {
        Message<Object> out = (Message<Object>) byType.get(message.getClass());
        if (out == null) throw new IllegalArgumentException("Unregistered message " + message.getClass().getName() + " on " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(out.id);
        out.encoder.accept(message, buf);
        Message<?> in = byId.get((int) buf.readUnsignedByte());
        return in.decoder.apply(buf);
    }

    @SuppressWarnings("unchecked")
    private void handle(Object message, NetworkDirection direction, ServerPlayer sender) {
        NetworkEvent.Context ctx = new NetworkEvent.Context(direction, sender);
        ((Message<Object>) byType.get(message.getClass())).handler.accept(message, () -> ctx);
    }
}
