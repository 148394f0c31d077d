// Stand-in for Minecraft 1.20.1's net.minecraft.tags.TagKey: a tag id within one registry (value record).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) { return new TagKey<>(registry, location); } // create

    @Override public String toString() { return "TagKey[" + registry.m_135782_() + " / " + location + "]"; }
}
