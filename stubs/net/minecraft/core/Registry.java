// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry: a registry type (used only as the type argument of registry keys).
package net.minecraft.core;

public interface Registry<T> {
}
