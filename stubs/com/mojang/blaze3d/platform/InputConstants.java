// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.InputConstants: key codes, with held keys kept in a plain set instead of GLFW.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InputConstants {
    /** GLFW key codes currently held down; set by the host/tests, read by isKeyDown. */
    public static final Set<Integer> HELD_KEYS = new HashSet<>();

    public static boolean m_84830_(long window, int key) { return HELD_KEYS.contains(key); }

    public static final class Key {
        private final Type type;
        private final int value;
        private Key(Type type, int value) { this.type = type; this.value = value; }
        public Type m_84868_() { return type; }
        public int m_84873_() { return value; }
        @Override public String toString() { return type.name().toLowerCase() + "." + value; }
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;
        private final Map<Integer, Key> keys = new HashMap<>();
        public Key m_84895_(int code) { return keys.computeIfAbsent(code, c -> new Key(this, c)); }
    }
}
