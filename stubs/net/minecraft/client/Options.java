// Stand-in for Minecraft 1.20.1's net.minecraft.client.Options: game options with the key mapping list.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import org.lwjgl.glfw.GLFW;

public class Options {
    public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    /** All key mappings; Forge's RegisterKeyMappingsEvent replaces it with a longer array. */
    public KeyMapping[] f_92059_ = {
            f_92096_, f_92095_,
            new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W, "key.categories.movement"),
            new KeyMapping("key.left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, "key.categories.movement"),
            new KeyMapping("key.back", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, "key.categories.movement"),
            new KeyMapping("key.right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, "key.categories.movement"),
            new KeyMapping("key.jump", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, "key.categories.movement"),
            new KeyMapping("key.sneak", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement")};
    /**
     * This stub has only a key-mapping list and the field of view as option objects; text
     * background opacity and the chat-only flag are plain fields here, where the real Options
     * holds them as OptionInstance options.
     */
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    public double textBackgroundOpacity = 0.5;
    public boolean backgroundForChatOnly = true;

    public float m_92141_(float defaultOpacity) { return backgroundForChatOnly ? defaultOpacity : (float) textBackgroundOpacity; }
    public OptionInstance<Integer> m_231837_() { return fov; }
}
