// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientLevel: the client-side world, a plain Level with its own game rules.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(true, dimension);
        this.gameRules = new GameRules();
    }

    /** entitiesForRendering: every loaded client entity. */
    public Iterable<Entity> m_104735_() { return entities(); }
}
