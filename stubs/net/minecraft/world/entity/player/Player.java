// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.player.Player: a player (profile, abilities, permission level, received messages).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Abilities abilities = new Abilities();
    /** Stand-in: permission level read by m_20310_ (0 = none, 2 = cheats, 4 = owner). */
    public int permissionLevel = 0;
    /** Stand-in: every message shown to this player (chat and action bar), in order. */
    public final List<Component> messages = new ArrayList<>();
    /** Stand-in: for each entry of messages, true when it went to the action bar. */
    public final List<Boolean> messageOverlay = new ArrayList<>();

    public Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        if (profile != null && profile.getId() != null) m_20084_(profile.getId());
    }

    public GameProfile m_36316_() { return profile; } // getGameProfile
    public Abilities m_150110_() { return abilities; } // getAbilities
    @Override public boolean m_20310_(int level) { return permissionLevel >= level; } // hasPermissions
    @Override public float m_20192_() { return 1.62F; } // getEyeHeight (standing)
    public void m_5661_(Component message, boolean actionBar) { messages.add(message); messageOverlay.add(actionBar); } // displayClientMessage

    @Override public String toString() { return getClass().getSimpleName() + "['" + (profile == null ? "?" : profile.getName()) + "'/" + m_19879_() + "]"; }
}
