/*
 * Keeps the client's view of which vehicles have a radio playing, in RADIOS, keyed by entity id.
 * The record's level marks which world it belongs to. Packets arrive through apply and
 * onRadioEnabled. The tick handler keeps the map in step with the current level and with
 * disableRadio, retrying starts that failed. Sounds are started only by startIfPossible and
 * stopped by stopSound or by RadioSound itself. onRadioKey reads the same map to decide which
 * state to request.
 */
package LOL_141.sbw_addition.network;

import LOL_141.sbw_addition.client.ClientFeatures;
import LOL_141.sbw_addition.client.audio.ModSoundEvents;
import LOL_141.sbw_addition.compat.DevDebugConfig;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 车载电台的客户端部分（仅客户端加载）。
 *
 * <ul>
 *   <li>K：{@link #onRadioKey()} 请求切换当前所乘载具的电台（Mod 主类每消费一次按下调用一次）。</li>
 *   <li>收到 {@link VehicleRadioPacket}：记下该载具的电台状态，并在载具处循环播放 / 停止 {@code sbw_addition:radio}，
 *       声音跟随载具移动。</li>
 *   <li>收到 {@link RadioEnabledPacket}(false)：停掉并忘记所有电台。</li>
 *   <li>{@link ClientFeatures#disableRadio()} 打开时一律不播放（状态照记，关掉该开关后恢复播放）。</li>
 * </ul>
 *
 * 每个客户端 tick 补播：登录时服务端补发的电台往往先于载具实体到达，载具离开 / 回到视距时实体也会重建。
 */
@Mod.EventBusSubscriber(modid = "sbw_addition", value = Dist.CLIENT)
public final class VehicleRadioClient {

    private static final Logger LOGGER = LoggerFactory.getLogger("sbw_addition.VehicleRadioClient");

    /** 服务端说开着的电台：载具实体 id → 记录。 */
    private static final Map<Integer, Radio> RADIOS = new LinkedHashMap<>();

    /** 一台开着的电台：收到状态时所在的客户端世界，以及正在播放的声音（未播放为 null）。 */
    private static final class Radio {
        /**
         * Captured when the record is made. Comparing it by identity with the current client level
         * shows whether the record belongs to a world the player has since left.
         */
        final Level level;
        /**
         * Null until startIfPossible succeeds, and set back to null by stopSound.
         */
        RadioSound sound;

        Radio(Level level) {
            this.level = level;
        }
    }

    private VehicleRadioClient() {
    }

    /* ========================================================================== */
    /*  K 键                                                                      */
    /* ========================================================================== */

    /**
     * K：请求把当前所乘载具（乘坐链最顶端的那辆）的电台切换为相反状态。
     * 本地状态不先改，等服务端转发回来的 {@link VehicleRadioPacket} 为准。
     */
    public static void onRadioKey() {
        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        // Without a player or a loaded level there is nothing to ride, so no request is sent.
        if (player == null || mc.f_91073_ == null) return;
        Entity vehicle = player.m_20202_();
        if (vehicle == null) return;
        // Seats may be entities that ride the vehicle, so the radio belongs to the root.
        while (vehicle.m_20202_() != null) vehicle = vehicle.m_20202_();
        // Reads the client's copy of the server rule, so a request is never sent while the server
        // has the rule off.
        if (!DevDebugConfig.isRadioEnabled()) {
            LOGGER.debug("[电台] 服务器已关闭电台（gamerule radioEnabled = false），K 不发请求");
            return;
        }
        int vehicleId = vehicle.m_19879_();
        try {
            // The requested state is the inverse of isOn. A record left over from another level
            // counts as off, so K then asks for on.
            NetworkHandler.sendToServer(new VehicleRadioPacket(vehicleId, !isOn(vehicleId)));
        } catch (Throwable t) {
            LOGGER.warn("[电台] 发送开关请求失败（服务器没装本模组，或两端模组版本不同）", t);
        }
    }

    /** 该载具的电台在当前世界里是否开着（以服务端最后一次告知为准）。 */
    private static boolean isOn(int vehicleId) {
        Radio radio = RADIOS.get(vehicleId);
        // Compares by identity, so a record from a previous world counts as off even when the id
        // matches.
        return radio != null && radio.level == Minecraft.m_91087_().f_91073_;
    }

    /* ========================================================================== */
    /*  收包                                                                      */
    /* ========================================================================== */

    /** 服务端告知某载具电台开 / 关。 */
    static void apply(int vehicleId, boolean on) {
        // A packet that arrives before a level exists is dropped without leaving a record.
        Level level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        // Removing first and putting back at the end moves an updated radio to the end of the
        // LinkedHashMap's insertion order. A plain put would keep its old place.
        Radio radio = RADIOS.remove(vehicleId);
        if (!on) {
            // For off, the record is already gone from the map. Only its sound is stopped, and
            // stopSound accepts a null record.
            stopSound(radio);
            return;
        }
        if (radio == null || radio.level != level) {
            // A record from another (earlier) level has nothing to do with this entity id.
            stopSound(radio);
            radio = new Radio(level);
        }
        RADIOS.put(vehicleId, radio);
        // May do nothing if the vehicle entity is not loaded yet. The tick handler retries each
        // tick while the record exists.
        startIfPossible(vehicleId, radio);
    }

    /** 服务端告知 gamerule radioEnabled 变更；关闭时停掉并忘记全部电台。 */
    static void onRadioEnabled(boolean enabled) {
        // Turning the rule on needs no client work; radios come back only through later
        // VehicleRadioPacket messages.
        if (enabled) return;
        for (Radio radio : RADIOS.values()) stopSound(radio);
        RADIOS.clear();
    }

    /* ========================================================================== */
    /*  每 tick 补播 / 清理                                                       */
    /* ========================================================================== */

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Nothing is read from the client when no radio is recorded.
        if (event.phase != TickEvent.Phase.END || RADIOS.isEmpty()) return;
        Level level = Minecraft.m_91087_().f_91073_;
        boolean disabled = ClientFeatures.disableRadio();
        // An explicit iterator is used because entries are removed mid-loop with it.remove().
        Iterator<Map.Entry<Integer, Radio>> it = RADIOS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Radio> e = it.next();
            Radio radio = e.getValue();
            // Leaving the world or changing dimension ends every radio of the old level; the
            // server only reports radios of the player's own level.
            if (radio.level != level) {
                stopSound(radio);
                it.remove();
            } else if (disabled) {
                // The record is kept. Once disableRadio returns false, the next tick reaches
                // startIfPossible and playback restarts.
                stopSound(radio);
            } else {
                startIfPossible(e.getKey(), radio);
            }
        }
    }

    /* ========================================================================== */
    /*  播放                                                                      */
    /* ========================================================================== */

    /** 若未在播放、未被禁用且载具实体已在本世界，则在载具处开始循环播放。 */
    private static void startIfPossible(int vehicleId, Radio radio) {
        // Checked here as well as in the tick handler, because apply calls this directly.
        if (ClientFeatures.disableRadio()) return;
        Minecraft mc = Minecraft.m_91087_();
        SoundManager sounds = mc.m_91106_();
        if (sounds == null) return;
        // Returns early only when a sound exists, m_7801_() is false and m_120403_ reports it. In
        // every other case a new instance is made below.
        if (radio.sound != null && !radio.sound.m_7801_() && sounds.m_120403_(radio.sound)) return;
        // Looks the id up in the record's own level, which the callers have already matched to the
        // current level.
        Entity vehicle = radio.level.m_6815_(vehicleId);
        // Not loaded yet (or out of view): try again next tick.
        if (vehicle == null || vehicle.m_213877_()) return;
        SoundEvent event;
        try {
            // If the registry entry cannot be resolved, nothing plays and the next tick tries
            // again.
            event = ModSoundEvents.RADIO.get();
        } catch (Throwable t) {
            return;
        }
        // A previous instance goes through the same m_120399_ call that stopSound uses before it
        // is replaced.
        if (radio.sound != null) sounds.m_120399_(radio.sound);
        radio.sound = new RadioSound(event, vehicle);
        sounds.m_120367_(radio.sound);
    }

    /**
     * Halts the instance itself, removes it through the sound manager, then clears the field so
     * the next start builds a fresh instance.
     */
    private static void stopSound(Radio radio) {
        if (radio == null || radio.sound == null) return;
        radio.sound.halt();
        SoundManager sounds = Minecraft.m_91087_().m_91106_();
        if (sounds != null) sounds.m_120399_(radio.sound);
        radio.sound = null;
    }

    /**
     * 跟随载具的循环电台声。载具被移除、离开当前世界或 disableRadio 打开时自行停止。
     */
    static final class RadioSound extends AbstractTickableSoundInstance {
        /**
         * The entity is held directly. The sound ends once it is removed or sits in a level other
         * than the client's.
         */
        private final Entity vehicle;

        RadioSound(SoundEvent event, Entity vehicle) {
            // Plays in the RECORDS category, so that category's volume slider controls it.
            super(event, SoundSource.RECORDS, RandomSource.m_216327_());
            this.vehicle = vehicle;
            this.f_119578_ = true;
            // Sets the starting position from the vehicle, before the first m_7788_ call.
            follow();
        }

        private void follow() {
            this.f_119575_ = vehicle.m_20185_();
            this.f_119576_ = vehicle.m_20186_();
            this.f_119577_ = vehicle.m_20189_();
        }

        void halt() {
            m_119609_();
        }

        @Override
        public void m_7788_() {
            // Any one of the three conditions ends this instance for good. A later start creates a
            // new RadioSound.
            if (vehicle.m_213877_() || ClientFeatures.disableRadio()
                    || vehicle.m_9236_() != Minecraft.m_91087_().f_91073_) {
                m_119609_();
                return;
            }
            // Otherwise the position is copied from the vehicle again, so the sound moves with it.
            follow();
        }

        /** 音量滑块为 0 时也保留声道，滑块调大即可听到（同原版矿车声）。 */
        @Override
        public boolean m_7767_() {
            return true;
        }
    }
}
