/*
 * Listens to client sound-play events and silences two superbwarfare sounds while the mute switch
 * is on. The vehicle indication sound is muted on the switch alone. The PLAYERS-category hit sound
 * is muted only when an entity implementing the named OBB interface lies near the sound's
 * position. Other sounds in that namespace are kept and logged through the debug helper, with the
 * reason they were kept.
 */
package LOL_141.sbw_addition.client.event;

import LOL_141.sbw_addition.client.ClientFeatures;
import LOL_141.sbw_addition.sound.ProjectileSoundDebug;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "sbw_addition", value = Dist.CLIENT)
public final class SbwVehicleHitSoundFilter {
    private static final String SBW_IMPACT_SOUND = "superbwarfare:hit";
    private static final String SBW_VEHICLE_MARKER_SOUND = "superbwarfare:indication_vehicle";
    private static final String SBW_NAMESPACE = "superbwarfare:";
    private static final String OBB_ENTITY_INTERFACE = "com.atsuishio.superbwarfare.entity.OBBEntity";
    private static final double VEHICLE_NEAR_RADIUS = 4.0D;

    private SbwVehicleHitSoundFilter() {
    }

    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance sound = event.getSound();
        if (sound == null) {
            return;
        }

        ResourceLocation soundLocation = sound.m_7904_();
        if (soundLocation == null) {
            return;
        }

        String key = soundLocation.toString();
        // This prefix check comes first, so sounds from any other namespace return before any
        // logging or world lookup.
        if (!key.startsWith(SBW_NAMESPACE)) {
            return;
        }

        // The indication sound gets no position check; only the switch decides.
        if (SBW_VEHICLE_MARKER_SOUND.equals(key)) {
            if (!ClientFeatures.muteSbwVehicleHitSound()) {
                ProjectileSoundDebug.logSbwVehicleHitSoundKept(key, "开关是关的");
                return;
            }

            // A null sound stops this event's sound from playing.
            event.setSound(null);
            ProjectileSoundDebug.logMutedSbwVehicleHitSound(key);
            return;
        }

        // The same hit key under any other category, such as a non-PLAYERS source, is kept and
        // only logged as seen.
        if (!SBW_IMPACT_SOUND.equals(key) || sound.m_8070_() != SoundSource.PLAYERS) {
            ProjectileSoundDebug.logSeenSbwSound(key, sound.m_8070_().name());
            return;
        }

        if (!ClientFeatures.muteSbwVehicleHitSound()) {
            ProjectileSoundDebug.logSbwVehicleHitSoundKept(key, "开关是关的");
            return;
        }

        if (!nearVehicle(sound.m_7772_(), sound.m_7780_(), sound.m_7778_())) {
            ProjectileSoundDebug.logSbwVehicleHitSoundKept(key, "附近没有载具（不是打装甲）");
            return;
        }

        event.setSound(null);
        ProjectileSoundDebug.logMutedSbwVehicleHitSound(key);
    }

    private static boolean nearVehicle(double x, double y, double z) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no client level loaded, nothing can be near, so the hit sound is kept.
        if (level == null) {
            return false;
        }

        // A zero-size box at the sound position, grown by 4 on every side, gives an 8-block cube;
        // for example, a sound at x=10 scans x from 6 to 14.
        AABB impactBox = new AABB(x, y, z, x, y, z).m_82400_(VEHICLE_NEAR_RADIUS);
        // The null excluded entity and the always-true filter return every entity in the box; the
        // vehicle test happens in the loop below.
        List<Entity> entities = level.m_6249_(null, impactBox, entity -> true);
        for (Entity entity : entities) {
            if (isVehicle(entity)) {
                return true;
            }
        }

        return false;
    }

    private static boolean isVehicle(Entity entity) {
        Entity target = entity;
        // A multipart piece is resolved to its parent, so a sound near a vehicle's sub-part still
        // counts as a vehicle.
        if (target instanceof PartEntity<?> part && part.getParent() != null) {
            target = part.getParent();
        }

        // Walk the class hierarchy and match the OBBEntity interface by name.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> iface : type.getInterfaces()) {
                // Only interfaces declared directly on each class in the chain are compared, so an
                // interface that arrives only through another interface is not matched.
                if (OBB_ENTITY_INTERFACE.equals(iface.getName())) {
                    return true;
                }
            }
        }

        return false;
    }
}
