// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRendererProvider: a renderer factory.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> m_174009_(Context context);

    /**
     * Holds only the dispatcher and font, while the real Context also supplies models, renderers
     * and resources.
     */
    class Context {
        private final EntityRenderDispatcher dispatcher;
        private final Font font;
        public Context(EntityRenderDispatcher dispatcher, Font font) { this.dispatcher = dispatcher; this.font = font; }
        public EntityRenderDispatcher getEntityRenderDispatcher() { return dispatcher; }
    }
}
