// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.BufferUploader: "draws" a finished batch by doing nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void m_231202_(BufferBuilder.RenderedBuffer buffer) { }
}
