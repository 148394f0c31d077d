// Stand-in for FML's net.minecraftforge.fml.ModContainer: one loaded mod with its own mod event bus and configs.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.forgespi.language.IModInfo;

public class ModContainer {
    private record Info(String getModId, String getVersion) implements IModInfo {}

    private final IModInfo info;
    private final IEventBus eventBus = new EventBus();
    public final List<ModConfig> configs = new ArrayList<>();
    /** The constructed @Mod instance (set by the host), or null. */
    public Object mod;

    public ModContainer(String modId, String version) {
        info = new Info(modId, version);
    }

    public String getModId() {
        return info.getModId();
    }

    public IModInfo getModInfo() {
        return info;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }
}
