// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.repository.PackRepository: "vanilla", "mod_resources" (class-path data) and "file/<folder>" packs of <world>/datapacks.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PackRepository {
    private static final Logger LOGGER = LogManager.getLogger();
    public static final String VANILLA = "vanilla", MOD_RESOURCES = "mod_resources";
    private final Path datapackDir;
    private Map<String, List<Path>> available = new LinkedHashMap<>();
    private List<String> selected = new ArrayList<>();

    /** Scans once and selects every available pack. */
    public PackRepository(Path datapackDir) {
        this.datapackDir = datapackDir;
        m_10506_();
        selected = new ArrayList<>(available.keySet());
    }

    /** reload: rescan the pack sources; selected packs that vanished are dropped, new ones stay unselected. */
    public void m_10506_() {
        Map<String, List<Path>> found = new LinkedHashMap<>();
        found.put(VANILLA, List.of());
        found.put(MOD_RESOURCES, MultiPackResourceManager.classPathRoots("data"));
        if (Files.isDirectory(datapackDir)) {
            try (Stream<Path> s = Files.list(datapackDir)) {
                for (Path p : s.filter(Files::isDirectory).sorted().toList()) {
                    if (Files.isRegularFile(p.resolve("pack.mcmeta"))) found.put("file/" + p.getFileName(), List.of(p));
                    else LOGGER.warn("Missing metadata in pack {}, ignoring", p);
                }
            } catch (IOException e) {
                LOGGER.warn("Failed to list datapacks in {}", datapackDir, e);
            }
        }
        available = found;
        selected.removeIf(id -> !found.containsKey(id));
    }

    /** getAvailableIds: vanilla, mod_resources, then file/<folder> sorted. */
    public Collection<String> m_10514_() { return List.copyOf(available.keySet()); }

    /** getSelectedIds: bottom pack first, the last one wins. */
    public Collection<String> m_10523_() { return List.copyOf(selected); }

    /** setSelected: required packs (vanilla, mod_resources) at the bottom, then the given ids in order; unknown ids are ignored. */
    public void m_10509_(Collection<String> ids) { selected = rebuildSelected(ids); }

    public List<String> rebuildSelected(Collection<String> ids) {
        Set<String> out = new LinkedHashSet<>();
        for (String req : List.of(VANILLA, MOD_RESOURCES)) if (available.containsKey(req)) out.add(req);
        for (String id : ids) if (available.containsKey(id)) out.add(id);
        return new ArrayList<>(out);
    }

    /** Resource manager over the given packs (ids as from rebuildSelected). */
    public MultiPackResourceManager createResourceManager(Collection<String> ids) {
        MultiPackResourceManager manager = new MultiPackResourceManager("data");
        for (String id : ids) if (available.containsKey(id)) manager.add(id, available.get(id));
        return manager;
    }
}
