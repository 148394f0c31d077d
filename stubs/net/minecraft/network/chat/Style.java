// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style: immutable text style (colour and bold/italic flags; null = inherit).
package net.minecraft.network.chat;

import java.util.Objects;

public final class Style {
    public static final Style f_131099_ = new Style(null, null, null); // EMPTY
    private final TextColor color;
    private final Boolean bold, italic;

    private Style(TextColor color, Boolean bold, Boolean italic) { this.color = color; this.bold = bold; this.italic = italic; }

    public TextColor m_131135_() { return color; } // getColor
    public boolean m_131154_() { return bold == Boolean.TRUE; } // isBold
    public boolean m_131161_() { return italic == Boolean.TRUE; } // isItalic
    public boolean m_131179_() { return this == f_131099_ || color == null && bold == null && italic == null; } // isEmpty

    public Style m_131148_(TextColor c) { return new Style(c, bold, italic); } // withColor(TextColor)
    public Style m_178520_(int rgb) { return m_131148_(TextColor.m_131266_(rgb)); } // withColor(int)
    public Style m_131136_(Boolean b) { return new Style(color, b, italic); } // withBold
    public Style m_131155_(Boolean b) { return new Style(color, bold, b); } // withItalic
    public Style m_131146_(Style parent) { // applyTo: fill unset values from parent
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold, italic != null ? italic : parent.italic);
    }

    @Override public boolean equals(Object o) { return o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold) && Objects.equals(italic, s.italic); }
    @Override public int hashCode() { return Objects.hash(color, bold, italic); }
    @Override public String toString() { return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + "}"; }
}
