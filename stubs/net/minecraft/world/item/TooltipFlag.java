// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TooltipFlag: tooltip detail flag.
package net.minecraft.world.item;

public interface TooltipFlag {
    TooltipFlag f_256752_ = () -> false; // NORMAL
    TooltipFlag f_256730_ = () -> true; // ADVANCED

    boolean m_7050_(); // isAdvanced
}
