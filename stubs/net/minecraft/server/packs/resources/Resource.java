// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.Resource: one file from one pack.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Resource {
    private final String packId;
    private final Path file;

    public Resource(String packId, Path file) { this.packId = packId; this.file = file; }

    public String m_215506_() { return packId; }

    public InputStream m_215507_() throws IOException { return Files.newInputStream(file); }

    public BufferedReader m_215508_() throws IOException {
        return new BufferedReader(new InputStreamReader(m_215507_(), StandardCharsets.UTF_8));
    }

    public Path file() { return file; }

    @Override public String toString() { return packId + ":" + file; }
}
