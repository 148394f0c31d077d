// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ShaderInstance: a named shader, never compiled.
package net.minecraft.client.renderer;

public class ShaderInstance {
    private final String name;
    public ShaderInstance(String name) { this.name = name; }
    public String getName() { return name; }
    @Override public String toString() { return name; }
}
