// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferBuilder: counts vertices of a batch, stores nothing.
package com.mojang.blaze3d.vertex;

public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;
    private boolean building;

    /**
     * Starting while a batch is already open just restarts it, where Minecraft throws "Already
     * building!".
     */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) { this.mode = mode; this.format = format; vertices = 0; building = true; }
    public RenderedBuffer m_231175_() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        return new RenderedBuffer(mode, format, vertices);
    }
    public boolean building() { return building; }
    @Override public VertexConsumer m_5483_(double x, double y, double z) { return this; }
    @Override public VertexConsumer m_85950_(float r, float g, float b, float a) { return this; }
    @Override public void m_5752_() { vertices++; }

    public static class RenderedBuffer {
        public final VertexFormat.Mode mode;
        public final VertexFormat format;
        public final int vertexCount;
        RenderedBuffer(VertexFormat.Mode mode, VertexFormat format, int vertexCount) { this.mode = mode; this.format = format; this.vertexCount = vertexCount; }
    }
}
