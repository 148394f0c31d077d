// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.Packet: marker for a packet sent over a player's connection.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
