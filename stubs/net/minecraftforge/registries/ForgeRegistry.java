// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry: a plain two-way map in registration order.
package net.minecraftforge.registries;

import java.util.*;

import net.minecraft.resources.ResourceLocation;

/**
 * Keeps no numeric ids and never freezes, unlike Forge's ForgeRegistry, which assigns integer ids
 * and freezes after loading.
 */
public class ForgeRegistry<T> implements IForgeRegistry<T> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, T> byKey = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    public ForgeRegistry(ResourceLocation name) {
        this.name = name;
    }

    public ResourceLocation getRegistryName() {
        return name;
    }

    public void register(ResourceLocation key, T value) {
        if (byKey.containsKey(key) || byValue.containsKey(value))
            throw new IllegalArgumentException("Duplicate registration " + key + " in " + name);
        byKey.put(key, value);
        byValue.put(value, key);
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public T getValue(ResourceLocation key) {
        return byKey.get(key);
    }

    public boolean containsKey(ResourceLocation key) {
        return byKey.containsKey(key);
    }

    public Set<ResourceLocation> getKeys() {
        return Collections.unmodifiableSet(byKey.keySet());
    }

    @Override
    public String toString() {
        return "Registry[" + name + "]";
    }
}
