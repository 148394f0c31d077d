// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.MultiBufferSource: buffer source interface; nothing is drawn.
package net.minecraft.client.renderer;

public interface MultiBufferSource {
    class BufferSource implements MultiBufferSource {
        public void m_109911_() { }
    }
}
