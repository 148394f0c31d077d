// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Component: chat text (literal or translatable, with style and appended siblings).
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {
    static MutableComponent m_237113_(String text) { return MutableComponent.literal(text); } // literal
    static MutableComponent m_237115_(String key) { return MutableComponent.translatable(key, new Object[0]); } // translatable
    static MutableComponent m_237110_(String key, Object... args) { return MutableComponent.translatable(key, args); } // translatable with args
    static MutableComponent m_237119_() { return MutableComponent.literal(""); } // empty

    Style m_7383_(); // getStyle
    List<Component> m_7360_(); // getSiblings
    MutableComponent m_6881_(); // copy: same content and style, copied sibling list
}
