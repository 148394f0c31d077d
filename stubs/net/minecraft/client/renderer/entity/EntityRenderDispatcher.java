// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderDispatcher: renderers by entity type, built from the registered providers.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.gui.Font;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;

public class EntityRenderDispatcher {
    public final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private final Font font;
    /** F3+B hit-box display. */
    public boolean renderHitBoxes;

    public EntityRenderDispatcher(Font font) { this.font = font; }

    /** Stand-in registration (what EntityRenderersEvent.RegisterRenderers feeds): builds the renderer at once. */
    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.m_174009_(new EntityRendererProvider.Context(this, font)));
    }

    /** getRenderer: the renderer for the entity's type, built on first use from the providers registered through Forge's
     *  EntityRenderersEvent.RegisterRenderers (as the game builds them on resource load); null for an unregistered type. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        EntityType<?> type = entity.m_6095_();
        EntityRenderer<?> r = renderers.get(type);
        if (r == null && EntityRenderersEvent.PROVIDERS.containsKey(type)) {
            EntityRendererProvider<Entity> p = (EntityRendererProvider<Entity>) EntityRenderersEvent.PROVIDERS.get(type);
            r = p.m_174009_(new EntityRendererProvider.Context(this, font));
            renderers.put(type, r);
        }
        return (EntityRenderer<? super T>) r;
    }
    public boolean m_114377_() { return renderHitBoxes; }
    public void m_114473_(boolean show) { renderHitBoxes = show; }
}
