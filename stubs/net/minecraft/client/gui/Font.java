// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font: fixed 6-pixel-per-character metrics, draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

public class Font {
    /**
     * Every code point counts 6 pixels here, while the real Font adds up each glyph's own advance
     * from the loaded font, so most text measures differently.
     */
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;

    public int m_92895_(String text) { return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH; }

    /** plainSubstrByWidth: the longest prefix no wider than maxWidth. */
    public String m_92834_(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** split: word-wraps the text's plain string to lines no wider than maxWidth (long words are broken). */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        // Styles are dropped: only the plain string is wrapped and every line gets the empty
        // style, unlike the real split, which keeps the text's formatting.
        String s = text.getString();
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String para : s.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : para.split(" ", -1)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                if (m_92895_(candidate) <= maxWidth) { line.setLength(0); line.append(candidate); continue; }
                if (line.length() > 0) { out.add(FormattedCharSequence.m_13714_(line.toString(), Style.f_131099_)); line.setLength(0); }
                while (m_92895_(word) > maxWidth && maxWidth >= CHAR_WIDTH) {
                    String head = m_92834_(word, maxWidth);
                    out.add(FormattedCharSequence.m_13714_(head, Style.f_131099_));
                    word = word.substring(head.length());
                }
                line.append(word);
            }
            out.add(FormattedCharSequence.m_13714_(line.toString(), Style.f_131099_));
        }
        return out;
    }

    /** drawInBatch: draws nothing, returns the x after the text. */
    public int m_271703_(String text, float x, float y, int color, boolean shadow, Matrix4f matrix, MultiBufferSource buffers,
                         DisplayMode mode, int backgroundColor, int packedLight) {
        return (int) x + m_92895_(text) + (shadow ? 1 : 0);
    }

    public enum DisplayMode { NORMAL, SEE_THROUGH, POLYGON_OFFSET }
}
