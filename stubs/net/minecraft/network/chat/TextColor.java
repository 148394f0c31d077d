// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.TextColor: an RGB text colour.
package net.minecraft.network.chat;

/**
 * Keeps only the RGB value, masked to 24 bits, without Minecraft's named colours.
 */
public final class TextColor {
    private final int value;

    private TextColor(int value) { this.value = value & 0xFFFFFF; }

    public static TextColor m_131266_(int rgb) { return new TextColor(rgb); } // fromRgb

    @Override public boolean equals(Object o) { return o instanceof TextColor t && t.value == value; }
    @Override public int hashCode() { return value; }
    @Override public String toString() { return String.format("#%06X", value); }
}
