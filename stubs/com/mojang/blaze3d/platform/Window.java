// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.Window: a window size with a GUI scale, no real window.
package com.mojang.blaze3d.platform;

public class Window {
    public int width, height;
    public double guiScale;

    public Window(int width, int height, double guiScale) { this.width = width; this.height = height; this.guiScale = guiScale; }

    public int m_85442_() { return height; }
    public int m_85445_() { int w = (int) (width / guiScale); return width / guiScale > w ? w + 1 : w; }
    public int m_85446_() { int h = (int) (height / guiScale); return height / guiScale > h ? h + 1 : h; }
}
