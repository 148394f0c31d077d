// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceProvider: resource lookup by file id.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    /** The winning resource (topmost pack) for a file id such as "ns:sbw/vehicles/x.json"; empty if no pack has it. */
    Optional<Resource> m_213713_(ResourceLocation id);
}
