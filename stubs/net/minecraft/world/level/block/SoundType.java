// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.SoundType: a block's sound set (volume, pitch); the constants are distinct instances found by getFields().
package net.minecraft.world.level.block;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class SoundType {
    /**
     * Every constant has volume 1 and pitch 1 and carries no break, step, place, hit or fall
     * sounds, so the constants differ only by identity, unlike Minecraft's sound types.
     */
    public static final SoundType f_154653_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154654_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154655_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154656_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154657_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154658_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154662_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154663_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154669_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154675_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154676_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154677_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_154681_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_222469_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56710_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56711_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56712_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56713_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56714_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56716_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56717_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56718_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56719_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56725_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56727_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56728_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56736_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56739_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56740_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56741_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56743_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56744_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56746_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56747_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56748_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56749_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56752_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56754_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56755_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56756_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56757_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56758_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56759_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56760_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56761_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56762_ = new SoundType(1.0F, 1.0F);
    public static final SoundType f_56763_ = new SoundType(1.0F, 1.0F);

    private final float volume, pitch;

    /**
     * Volume and pitch are kept only for toString; Minecraft also exposes them through getVolume
     * and getPitch.
     */
    public SoundType(float volume, float pitch) { this.volume = volume; this.pitch = pitch; }

    @Override public String toString() {
        for (Field f : SoundType.class.getFields())
            try { if (Modifier.isStatic(f.getModifiers()) && f.get(null) == this) return "SoundType." + f.getName(); } catch (IllegalAccessException ignored) { }
        return "SoundType[" + volume + ", " + pitch + "]";
    }
}
