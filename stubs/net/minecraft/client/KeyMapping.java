// Stand-in for Minecraft 1.20.1's net.minecraft.client.KeyMapping (with Forge's additions): a key binding with a queue of clicks.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

public class KeyMapping {
    private final String name, category;
    private final IKeyConflictContext conflictContext;
    private final KeyModifier keyModifier;
    private final InputConstants.Key key;
    private int clickCount;
    /** Held state read by m_90832_ (isDown); set by the host. */
    public boolean down;

    public KeyMapping(String name, InputConstants.Type type, int code, String category) {
        this(name, KeyConflictContext.UNIVERSAL, KeyModifier.NONE, type, code, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, KeyModifier modifier, InputConstants.Type type, int code, String category) {
        this.name = name; this.category = category; this.conflictContext = context; this.keyModifier = modifier;
        this.key = type.m_84895_(code);
    }

    /** consumeClick: true once per queued press. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }
    public boolean m_90832_() { return down; }
    /** Stand-in: queues one press, as a key press in game would. */
    public void click() { clickCount++; }

    public InputConstants.Key getKey() { return key; }
    public KeyModifier getKeyModifier() { return keyModifier; }
    public IKeyConflictContext getKeyConflictContext() { return conflictContext; }
    public String getName() { return name; }
    @Override public String toString() { return name + "=" + (keyModifier == KeyModifier.NONE ? "" : keyModifier + "+") + key; }
}
