/*
 * Holds one configured sound with its volume, pitch, optional range, threshold and interval. It is
 * built either from a JSON object through parse or directly through fromId or the constructor.
 * Every field is final, so scale derives a new entry instead of changing this one. event resolves
 * the SoundEvent lazily through a static cache shared by all entries.
 */
package LOL_141.sbw_addition.sound;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/**
 * 一条具体音效（几乎不可变；便于缓存 SoundEvent 和派生实例）
 */
public final class ProjectileSoundEntry {

    /**
     * Keyed by resource location and range, so entries sharing a sound and a range share one
     * SoundEvent, and each range gets its own.
     */
    private static final Map<String, SoundEvent> CACHE = new ConcurrentHashMap<>();

    public final ResourceLocation sound;
    public final float volume;
    public final float pitch;
    public final Float range;       // 音效范围；null = 使用默认衰减
    public final double threshold;
    public final int interval;

    /**
     * Stores every value as given with no range checks; a null range stays null here rather than
     * being replaced by a default.
     */
    public ProjectileSoundEntry(ResourceLocation sound, float volume, float pitch, Float range,
                                double threshold, int interval) {
        this.sound = sound;
        this.volume = volume;
        this.pitch = pitch;
        this.range = range;
        this.threshold = threshold;
        this.interval = interval;
    }

    /** 获取（并按资源位置缓存）对应的 SoundEvent */
    public SoundEvent event() {
        return CACHE.computeIfAbsent(sound + "@" + range, key ->
                range == null ? SoundEvent.m_262824_(sound) : SoundEvent.m_262856_(sound, range));
    }

    /** 派生一条音量/音调被整体缩放后的实例 */
    public ProjectileSoundEntry scale(float volumeScale, float pitchScale) {
        // Range, threshold and interval carry over unchanged; for example volume 0.5 and pitch 1.2
        // scaled by 2 and 1 give 1.0 and 1.2.
        return new ProjectileSoundEntry(sound, volume * volumeScale, pitch * pitchScale, range, threshold, interval);
    }

    /** 从 JSON 对象解析一条音效；默认值由调用处传入 */
    public static ProjectileSoundEntry parse(JsonObject object, ResourceLocation sound,
                                             float volumeDefault, float pitchDefault, double thresholdDefault,
                                             int intervalDefault,
                                             ProjectileSoundJson.Warnings warnings, String where) {
        // The 16.0 fallback only applies when range is present and not null but is not a number,
        // which also records a warning.
        return new ProjectileSoundEntry(
                sound,
                ProjectileSoundJson.optFloat(object, "volume", volumeDefault, warnings, where),
                ProjectileSoundJson.optFloat(object, "pitch", pitchDefault, warnings, where),
                // range 不继承：没写就用游戏默认衰减距离
                object.has("range") && !object.get("range").isJsonNull()
                        ? ProjectileSoundJson.optFloat(object, "range", 16.0F, warnings, where) : null,
                ProjectileSoundJson.optDouble(object, "threshold", thresholdDefault, warnings, where),
                ProjectileSoundJson.optInt(object, "interval", intervalDefault, warnings, where));
    }

    /** 直接由资源位置和参数构造一条音效 */
    public static ProjectileSoundEntry fromId(ResourceLocation sound,
                                              float volume, float pitch, Float range, double threshold, int interval) {
        return new ProjectileSoundEntry(sound, volume, pitch, range, threshold, interval);
    }

    /** 调试展示：可选参数只在非默认时写出 */
    @Override
    public String toString() {
        // An entry with range null, threshold 0 and interval 0 prints as just location(v=1.0,
        // p=1.0).
        return sound + "(v=" + volume + ", p=" + pitch
                + (range != null ? ", r=" + range : "")
                + (threshold > 0.0 ? ", t=" + threshold : "")
                + (interval > 0 ? ", i=" + interval : "") + ")";
    }
}
