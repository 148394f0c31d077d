// Stand-in for FML's net.minecraftforge.fml.loading.FMLEnvironment: this JVM is a (development) client.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    public static final Dist dist = Dist.CLIENT;
    public static final boolean production = false;
}
