// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.systems.RenderSystem: render state kept in fields, nothing drawn.
package com.mojang.blaze3d.systems;

import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class RenderSystem {
    private static final float[] shaderColor = {1F, 1F, 1F, 1F};
    private static Matrix4f projectionMatrix = new Matrix4f().setPerspective((float) Math.toRadians(70), 854F / 480F, 0.05F, 1024F);
    private static Supplier<ShaderInstance> shader;
    public static boolean depthTest = true, cull = true, depthMask = true;

    /**
     * Returns a copy, where Minecraft returns its live array, so writing into the result changes
     * nothing here.
     */
    public static float[] getShaderColor() { return shaderColor.clone(); }
    public static void setShaderColor(float r, float g, float b, float a) { shaderColor[0] = r; shaderColor[1] = g; shaderColor[2] = b; shaderColor[3] = a; }
    public static void disableDepthTest() { depthTest = false; }
    public static void enableDepthTest() { depthTest = true; }
    public static void disableCull() { cull = false; }
    public static void enableCull() { cull = true; }
    public static void depthMask(boolean mask) { depthMask = mask; }
    public static void setShader(Supplier<ShaderInstance> supplier) { shader = supplier; }
    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }
}
