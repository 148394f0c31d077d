// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarratableEntry: narration source marker (no narration here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry { }
