// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataSerializers: the built-in serializers (byte, int, float, string, boolean).
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

/**
 * Serializers are built by of() from write and read functions, and only five exist. Minecraft's
 * class defines many more, such as item stacks.
 */
public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> f_135027_ = of((b, v) -> b.writeByte(v), b -> b.readByte()); // BYTE
    public static final EntityDataSerializer<Integer> f_135028_ = of((b, v) -> b.m_130130_(v), FriendlyByteBuf::m_130242_); // INT
    public static final EntityDataSerializer<Float> f_135029_ = of((b, v) -> b.writeFloat(v), b -> b.readFloat()); // FLOAT
    public static final EntityDataSerializer<String> f_135030_ = of(FriendlyByteBuf::m_130070_, FriendlyByteBuf::m_130277_); // STRING
    public static final EntityDataSerializer<Boolean> f_135035_ = of((b, v) -> b.writeBoolean(v), b -> b.readBoolean()); // BOOLEAN

    private EntityDataSerializers() {}

    private static <T> EntityDataSerializer<T> of(java.util.function.BiConsumer<FriendlyByteBuf, T> w, java.util.function.Function<FriendlyByteBuf, T> r) {
        return new EntityDataSerializer<>() {
            @Override public void m_135025_(FriendlyByteBuf buf, T value) { w.accept(buf, value); }
            @Override public T m_6709_(FriendlyByteBuf buf) { return r.apply(buf); }
        };
    }
}
