// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics: a 2D drawing context that draws nothing.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    public GuiGraphics() { }
    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) { }

    /**
     * Fill draws nothing in this stub, unlike the real GuiGraphics.
     */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) { }
    public void m_280637_(int x, int y, int width, int height, int color) { }
    /** Stand-in for the screen: every string drawn on this context, in order. */
    public final List<String> texts = new ArrayList<>();

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) { texts.add(text); return x + font.m_92895_(text) + (shadow ? 1 : 0); }
    public int m_280488_(Font font, String text, int x, int y, int color) { return m_280056_(font, text, x, y, color, true); }
    public int m_280430_(Font font, Component text, int x, int y, int color) { return m_280056_(font, text.getString(), x, y, color, true); }
    /**
     * Tooltip rendering draws nothing in this stub, unlike the real GuiGraphics.
     */
    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) { }
}
