// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style: immutable text style (colour and bold/italic flags; null = inherit).
package net.minecraft.network.chat;

import java.util.Objects;

/**
 * Immutable style holding only colour, bold and italic. Minecraft's Style also carries underline,
 * click, hover and font.
 */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null); // EMPTY
    private final TextColor color;
    private final Boolean bold, italic;

    private Style(TextColor color, Boolean bold, Boolean italic) { this.color = color; this.bold = bold; this.italic = italic; }

    public Style m_131148_(TextColor c) { return new Style(c, bold, italic); } // withColor(TextColor)
    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); } // withColor(int)

    @Override public boolean equals(Object o) { return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic); }
    @Override public int hashCode() { return Objects.hash(color, bold, italic); }
    @Override public String toString() { return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + "}"; }
}
