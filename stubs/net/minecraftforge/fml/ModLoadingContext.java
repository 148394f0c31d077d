// Stand-in for FML's net.minecraftforge.fml.ModLoadingContext: the mod being constructed, and config registration for it.
package net.minecraftforge.fml;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        if (active == null) throw new IllegalStateException("No mod is being constructed");
        return active;
    }

    /** Host: the container whose @Mod class is being constructed (null afterwards). */
    public void setActiveContainer(ModContainer container) {
        active = container;
    }

    /** The file is config/<modid>-<type>.toml. */
    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        ModContainer c = getActiveContainer();
        c.configs.add(new ModConfig(type, spec, c, c.getModId() + "-" + type.extension() + ".toml"));
    }
}
