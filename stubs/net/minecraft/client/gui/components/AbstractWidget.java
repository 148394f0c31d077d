// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractWidget: a rectangle that takes clicks by its bounds.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget implements GuiEventListener, Renderable, NarratableEntry {
    protected int width, height;
    private int x, y;
    private Component message;
    private boolean focused;
    /** Hidden widgets neither draw nor take clicks. */
    public boolean f_93624_ = true;
    /** Inactive widgets take no input. */
    public boolean f_93623_ = true;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message;
    }

    public int m_252754_() { return x; }
    public int m_252907_() { return y; }
    public void m_253211_(int y) { this.y = y; }
    public int m_5711_() { return width; }
    public int m_93694_() { return height; }
    public Component m_6035_() { return message; }
    public void m_93666_(Component message) { this.message = message; }
    @Override public boolean m_93696_() { return focused; }
    @Override public void m_93692_(boolean focused) { this.focused = focused; }

    /**
     * Unlike the real widget, render here does not update the hovered state; it only calls
     * renderWidget when visible.
     */
    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (f_93624_) m_87963_(graphics, mouseX, mouseY, partialTick);
    }
    /** renderWidget: draws nothing here. */
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { }

    protected boolean m_93680_(double mouseX, double mouseY) {
        return f_93623_ && f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }
    @Override public boolean m_5953_(double mouseX, double mouseY) { return m_93680_(mouseX, mouseY); }

    /**
     * The real widget also plays the button click sound before onClick; this stub plays no sound.
     */
    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0 || !m_93680_(mouseX, mouseY)) return false;
        m_5716_(mouseX, mouseY);
        return true;
    }
    /** onClick. */
    public void m_5716_(double mouseX, double mouseY) { }
}
