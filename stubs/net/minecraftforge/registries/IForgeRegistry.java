// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry: an id <-> value registry.
package net.minecraftforge.registries;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<T> {
    ResourceLocation getRegistryName();

    /** Adds an entry; a second value under the same id is an error. */
    void register(ResourceLocation key, T value);

    /** The id of a value, null when it is not registered. */
    ResourceLocation getKey(T value);

    T getValue(ResourceLocation key);

    boolean containsKey(ResourceLocation key);

    Set<ResourceLocation> getKeys();
}
