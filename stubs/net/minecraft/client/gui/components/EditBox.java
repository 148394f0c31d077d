// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox: a single-line text field with cursor editing and a responder.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32, cursor, frame;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_257771_(Component hint) { this.hint = hint; }
    public void m_94151_(Consumer<String> responder) { this.responder = responder; }
    public String m_94155_() { return value; }
    /** setValue: truncated to the max length, cursor to the end, fires the responder. */
    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursor = value.length();
        changed();
    }
    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) { value = value.substring(0, length); cursor = Math.min(cursor, length); changed(); }
    }
    public void setCursorPosition(int pos) { cursor = Math.max(0, Math.min(value.length(), pos)); }
    public void m_94120_() { frame++; }

    private void changed() { if (responder != null) responder.accept(value); }
    private boolean canConsumeInput() { return f_93624_ && f_93623_ && m_93696_() && editable; }

    /** insertText at the cursor, respecting the max length. */
    public void m_94164_(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (text.length() > room) text = text.substring(0, room);
        value = value.substring(0, cursor) + text + value.substring(cursor);
        cursor += text.length();
        changed();
    }

    /**
     * A disallowed character is still reported as handled here, while the real EditBox returns
     * false for it.
     */
    @Override public boolean m_5534_(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (c >= ' ' && c != 127 && c != '\u00a7') m_94164_(String.valueOf(c));
        return true;
    }

    /**
     * Only Backspace, Delete, Left, Right, Home and End are handled; the real EditBox also does
     * shift selection, Ctrl word jumps and clipboard keys.
     */
    @Override public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (key) {
            case 259 -> { if (cursor > 0) { value = value.substring(0, cursor - 1) + value.substring(cursor); cursor--; changed(); } }
            case 261 -> { if (cursor < value.length()) { value = value.substring(0, cursor) + value.substring(cursor + 1); changed(); } }
            case 263 -> setCursorPosition(cursor - 1);
            case 262 -> setCursorPosition(cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> { return false; }
        }
        return true;
    }

    @Override public void m_5716_(double mouseX, double mouseY) {
        setCursorPosition((int) Math.round((mouseX - m_252754_() - 4) / Font.CHAR_WIDTH));
    }
}
