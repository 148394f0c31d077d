// Stand-in for Minecraft 1.20.1's net.minecraft.client.sounds.WeighedSoundEvents: the weighted sound list of one sound event.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final ResourceLocation id;
    private final String subtitle;
    /** Each entry: a file Sound, or a reference to another event (resolved at pick time). */
    private final List<Sound> sounds = new ArrayList<>();
    private final Function<ResourceLocation, WeighedSoundEvents> lookup;

    public WeighedSoundEvents(ResourceLocation id, String subtitle, Function<ResourceLocation, WeighedSoundEvents> lookup) {
        this.id = id; this.subtitle = subtitle; this.lookup = lookup;
    }

    public ResourceLocation getId() { return id; }
    public String getSubtitle() { return subtitle; }
    public List<Sound> getSounds() { return sounds; }
    public void addSound(Sound sound) { sounds.add(sound); }

    public int getWeight() {
        int total = 0;
        for (Sound s : sounds) total += weightOf(s, 0);
        return total;
    }

    private int weightOf(Sound s, int depth) {
        if (s.getType() == Sound.Type.FILE) return s.getWeight();
        WeighedSoundEvents ref = depth > 16 ? null : lookup.apply(s.getLocation());
        return ref == null ? 0 : ref.getWeight();
    }

    /** getSound: a weighted random pick; null when the event has no usable entry. */
    public Sound m_213718_(RandomSource random) { return pick(random, 0); }

    private Sound pick(RandomSource random, int depth) {
        int total = 0;
        for (Sound s : sounds) total += weightOf(s, depth);
        // Gives null when the entries weigh nothing in total; Minecraft returns
        // SoundManager.EMPTY_SOUND here instead.
        if (total <= 0) return null;
        // Scales a random float by the total and clamps it below the total; Minecraft draws
        // nextInt(total), so the same seed can pick differently.
        int roll = Math.min(total - 1, (int) (random.m_188501_() * total));
        for (Sound s : sounds) {
            int w = weightOf(s, depth);
            if (roll < w) {
                if (s.getType() == Sound.Type.FILE) return s;
                WeighedSoundEvents ref = lookup.apply(s.getLocation());
                return ref == null ? null : ref.pick(random, depth + 1);
            }
            roll -= w;
        }
        return null;
    }

    @Override public String toString() { return "WeighedSoundEvents[" + id + ", " + sounds.size() + " sounds]"; }
}
