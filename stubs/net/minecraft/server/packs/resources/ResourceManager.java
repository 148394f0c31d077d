// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManager: lookup and directory listing over a stack of packs.
package net.minecraft.server.packs.resources;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** listResources: every file under <type>/<ns>/<dir>/ (recursive) whose full id passes the filter, winning resource only. */
    Map<ResourceLocation, Resource> m_214159_(String dir, Predicate<ResourceLocation> filter);

    /** listResourceStacks: as m_214159_ but every pack's copy, bottom pack first (last = winner). */
    Map<ResourceLocation, List<Resource>> m_214160_(String dir, Predicate<ResourceLocation> filter);
}
