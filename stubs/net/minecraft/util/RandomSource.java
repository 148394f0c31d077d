// Stand-in for Minecraft 1.20.1's net.minecraft.util.RandomSource: random numbers (backed by java.util.Random).
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /**
     * This stub backs the source with java.util.Random, while Minecraft's create() returns its own
     * RandomSource implementation.
     */
    static RandomSource m_216327_() { return new JavaRandom(new Random()); } // create

    void m_188584_(long seed); // setSeed
    int m_188502_(); // nextInt
    int m_188503_(int bound); // nextInt(bound)
    long m_188505_(); // nextLong
    boolean m_188499_(); // nextBoolean
    float m_188501_(); // nextFloat
    double m_188500_(); // nextDouble
    double m_188583_(); // nextGaussian

    final class JavaRandom implements RandomSource {
        private final Random r;

        JavaRandom(Random r) { this.r = r; }

        @Override public void m_188584_(long seed) { r.setSeed(seed); }
        @Override public int m_188502_() { return r.nextInt(); }
        @Override public int m_188503_(int bound) { return r.nextInt(bound); }
        @Override public long m_188505_() { return r.nextLong(); }
        @Override public boolean m_188499_() { return r.nextBoolean(); }
        @Override public float m_188501_() { return r.nextFloat(); }
        @Override public double m_188500_() { return r.nextDouble(); }
        @Override public double m_188583_() { return r.nextGaussian(); }
    }
}
