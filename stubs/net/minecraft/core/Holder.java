// Stand-in for Minecraft 1.20.1's net.minecraft.core.Holder: a value holder; only the direct (unregistered) form exists here.
package net.minecraft.core;

import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T m_203334_(); // value

    default boolean m_203656_(TagKey<T> tag) { return false; } // is(tag): direct holders carry no tags

    static <T> Holder<T> m_205709_(T value) { return new Direct<>(value); } // direct

    record Direct<T>(T value) implements Holder<T> {
        @Override public T m_203334_() { return value; }
        @Override public String toString() { return "Direct{" + value + "}"; }
    }
}
