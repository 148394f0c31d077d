// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Screen: widget lists, init on open/resize, clicks and keys routed to widgets.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

public abstract class Screen implements Renderable {
    public final Component f_96539_;
    public Minecraft f_96541_;
    public Font f_96547_;
    public int f_96543_, f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();
    private GuiEventListener focused;

    protected Screen(Component title) { this.f_96539_ = title; }

    public List<GuiEventListener> children() { return children; }
    public List<Renderable> renderables() { return renderables; }

    /** init(Minecraft, width, height): sets the fields, clears the widgets and runs m_7856_. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7856_();
    }
    /** resize: same as a fresh init at the new size. */
    protected void m_7856_() { }

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }
    protected void m_169413_() { children.clear(); renderables.clear(); focused = null; }

    public GuiEventListener m_7222_() { return focused; }
    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.m_93692_(false);
        focused = listener;
        if (listener != null) listener.m_93692_(true);
    }
    protected void m_264313_(GuiEventListener listener) { m_7522_(listener); }

    public static boolean m_96638_() { return InputConstants.HELD_KEYS.contains(340) || InputConstants.HELD_KEYS.contains(344); }

    /**
     * Draws no background here, unlike the real screen's background rendering.
     */
    public void m_280273_(GuiGraphics graphics) { }
    @Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : new ArrayList<>(renderables)) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * The real screen also starts dragging when a child takes a left click; this stub keeps no
     * drag state.
     */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }
    /** Stand-in entry point for a mouse click (goes through the overridable m_6375_). */
    public boolean mouseClicked(double mouseX, double mouseY, int button) { return m_6375_(mouseX, mouseY, button); }

    /**
     * The real screen offers the scroll only to the first child under the mouse, but this loop
     * moves on to later children under the mouse when one declines.
     */
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : new ArrayList<>(children))
            if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        return false;
    }

    /** keyPressed: Esc closes, otherwise the focused widget gets the key. */
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 256 && m_6913_()) { m_7379_(); return true; }
        // Unlike the real screen, a key the focused widget does not take is not used for Tab or
        // arrow focus navigation.
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }
    public boolean m_5534_(char c, int modifiers) { return focused != null && focused.m_5534_(c, modifiers); }

    public boolean m_6913_() { return true; }
    public void m_7379_() { if (f_96541_ != null) f_96541_.m_91152_(null); }
    public void m_7861_() { }
    public void m_86600_() { }
    public boolean m_7043_() { return true; }
}
