// Stand-in for Forge's net.minecraftforge.client.settings.KeyModifier: a modifier key a mapping needs held (read from InputConstants.HELD_KEYS).
package net.minecraftforge.client.settings;

import com.mojang.blaze3d.platform.InputConstants;

import static org.lwjgl.glfw.GLFW.*;

public enum KeyModifier {
    SHIFT(GLFW_KEY_LEFT_SHIFT, GLFW_KEY_RIGHT_SHIFT), NONE();

    private final int[] keys;

    KeyModifier(int... keys) {
        this.keys = keys;
    }

    /** NONE is always active; the others while one of their keys is held. */
    public boolean isActive(IKeyConflictContext context) {
        if (this == NONE) return true;
        for (int k : keys) if (InputConstants.HELD_KEYS.contains(k)) return true;
        return false;
    }
}
