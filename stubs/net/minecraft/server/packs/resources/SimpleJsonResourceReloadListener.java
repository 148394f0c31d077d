// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener: reads data/<ns>/<dir>/**.json and hands the parsed map to apply.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.io.Reader;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    /** Every JSON under data/<ns>/<directory>/, keyed "ns:relative/path" without ".json"; unparsable files are logged and skipped. */
    protected Map<ResourceLocation, JsonElement> prepare(ResourceManager manager) {
        Map<ResourceLocation, JsonElement> out = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        String prefix = directory + "/";
        manager.m_214159_(directory, id -> id.m_135815_().endsWith(".json") && id.m_135815_().startsWith(prefix)).forEach((file, res) -> {
            String path = file.m_135815_();
            ResourceLocation key = new ResourceLocation(file.m_135827_(), path.substring(prefix.length(), path.length() - ".json".length()));
            try (Reader reader = res.m_215508_()) {
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                if (json == null) throw new IllegalStateException("empty file");
                if (out.putIfAbsent(key, json) != null) throw new IllegalStateException("Duplicate data file ignored with ID " + key);
            } catch (Exception e) {
                LOGGER.error("Couldn't parse data file {} from {}: {}", key, file, e.toString());
            }
        });
        return out;
    }

    @Override
    public void reload(ResourceManager manager) {
        // Prepare and apply run back to back on the calling thread with an empty profiler;
        // Minecraft instead prepares on a background executor and applies on the game thread.
        apply(prepare(manager), manager, ProfilerFiller.EMPTY);
    }

    protected abstract void apply(Map<ResourceLocation, JsonElement> map, ResourceManager manager, ProfilerFiller profiler);
}
