// Stand-in for Minecraft 1.20.1's net.minecraft.util.FormattedCharSequence: a styled run of text (here its plain string plus style).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = m_13714_("", Style.f_131099_); // EMPTY

    /** Stand-in: the plain text of this run. */
    String getString();

    default Style style() { return Style.f_131099_; }

    static FormattedCharSequence m_13714_(String text, Style style) { // forward
        return new FormattedCharSequence() {
            @Override public String getString() { return text; }
            @Override public Style style() { return style; }
            @Override public String toString() { return text; }
        };
    }
}
