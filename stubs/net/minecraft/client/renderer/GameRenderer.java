// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.GameRenderer: holds the main camera.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color");
    private final Camera mainCamera = new Camera();

    public Camera m_109153_() { return mainCamera; }
    public static ShaderInstance m_172811_() { return POSITION_COLOR; }
}
