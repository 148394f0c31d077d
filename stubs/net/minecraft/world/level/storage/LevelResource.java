// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.LevelResource: a well-known path inside a world folder.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource f_78182_ = new LevelResource(".");
    public static final LevelResource f_78180_ = new LevelResource("datapacks");
    private final String id;

    public LevelResource(String id) { this.id = id; }

    public String m_78187_() { return id; }

    @Override public String toString() { return "/" + id; }
}
