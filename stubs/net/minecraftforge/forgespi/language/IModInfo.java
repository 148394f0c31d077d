// Stand-in for Forge SPI's net.minecraftforge.forgespi.language.IModInfo: mod metadata from mods.toml.
package net.minecraftforge.forgespi.language;

public interface IModInfo {
    String getModId();

    /** The mod version (an ArtifactVersion in Forge; here its text). */
    String getVersion();
}
