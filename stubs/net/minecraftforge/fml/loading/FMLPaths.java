// Stand-in for FML's net.minecraftforge.fml.loading.FMLPaths: well-known folders under the game folder the host sets.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private static Path gameDir;
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Host: sets the game folder. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    public Path get() {
        if (gameDir == null) throw new IllegalStateException("FMLPaths used before the game folder was set");
        return gameDir.resolve(relative);
    }
}
