// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.Button: a widget that runs its OnPress when clicked or Enter/Space.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    protected final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) { return new Builder(message, onPress); }

    /** onPress. */
    public void m_5691_() { onPress.onPress(this); }
    @Override public void m_5716_(double mouseX, double mouseY) { m_5691_(); }
    /**
     * Unlike the real button, no click sound plays before the press on Enter, Space or keypad
     * Enter.
     */
    @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_ || !m_93696_()) return false;
        if (key != 257 && key != 32 && key != 335) return false;
        m_5691_();
        return true;
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x, y, width = 150, height = 20;

        public Builder(Component message, OnPress onPress) { this.message = message; this.onPress = onPress; }
        public Builder m_252987_(int x, int y, int width, int height) { this.x = x; this.y = y; this.width = width; this.height = height; return this; }
        public Button m_253136_() { return new Button(x, y, width, height, message, onPress); }
    }

    public interface OnPress {
        void onPress(Button button);
    }
}
