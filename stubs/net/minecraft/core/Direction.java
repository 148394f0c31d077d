// Stand-in for Minecraft 1.20.1's net.minecraft.core.Direction: the block faces the code names (only UP) with their unit steps.
package net.minecraft.core;

public enum Direction {
    UP(0, 1, 0);

    private final int dx, dy, dz;

    Direction(int dx, int dy, int dz) { this.dx = dx; this.dy = dy; this.dz = dz; }

    public int m_122429_() { return dx; } // getStepX
    public int m_122430_() { return dy; } // getStepY
    public int m_122431_() { return dz; } // getStepZ
}
