// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.VertexFormat: a named vertex layout.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;
    public VertexFormat(String name) { this.name = name; }
    @Override public String toString() { return name; }

    public enum Mode { LINES, TRIANGLES, QUADS }
}
