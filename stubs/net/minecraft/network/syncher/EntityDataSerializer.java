// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.EntityDataSerializer: writes/reads one synced value type to a packet buffer.
package net.minecraft.network.syncher;

import net.minecraft.network.FriendlyByteBuf;

public interface EntityDataSerializer<T> {
    void m_135025_(FriendlyByteBuf buf, T value); // write

    T m_6709_(FriendlyByteBuf buf); // read

    default EntityDataAccessor<T> m_135021_(int id) { return new EntityDataAccessor<>(id, this); } // createAccessor
}
