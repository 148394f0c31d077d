// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.MultiPackResourceManager: files of a pack stack on disk or in jars, later packs overriding earlier ones.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

public class MultiPackResourceManager implements ResourceManager {
    /** One pack: its id and its root folders (each holding "<type>/"); within a pack the first root having a file wins. */
    public record PackEntry(String id, List<Path> roots) {}

    private final String type;
    private final List<PackEntry> packs = new ArrayList<>();

    /** type is "data" (server) or "assets" (client). */
    public MultiPackResourceManager(String type) { this.type = type; }

    /** Adds a pack on top of the stack. */
    public MultiPackResourceManager add(String packId, List<Path> roots) {
        packs.add(new PackEntry(packId, List.copyOf(roots)));
        return this;
    }

    private Path find(PackEntry pack, String ns, String path) {
        for (Path root : pack.roots()) {
            Path f = root.resolve(type).resolve(ns).resolve(path);
            if (Files.isRegularFile(f)) return f;
        }
        return null;
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path f = find(packs.get(i), id.m_135827_(), id.m_135815_());
            if (f != null) return Optional.of(new Resource(packs.get(i).id(), f));
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String dir, Predicate<ResourceLocation> filter) {
        // Both listings here sort ids by their "ns:path" text, namespace first, whereas
        // Minecraft's manager uses ResourceLocation's natural order, path first; for example a:y
        // comes before b:x here but after it in Minecraft.
        Map<ResourceLocation, Resource> out = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        m_214160_(dir, filter).forEach((id, stack) -> out.put(id, stack.get(stack.size() - 1)));
        return out;
    }

    @Override
    public Map<ResourceLocation, List<Resource>> m_214160_(String dir, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, List<Resource>> out = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        for (PackEntry pack : packs) {
            Map<ResourceLocation, Path> inPack = new LinkedHashMap<>();
            for (Path root : pack.roots()) {
                Path typeDir = root.resolve(type);
                if (!Files.isDirectory(typeDir)) continue;
                try (Stream<Path> nss = Files.list(typeDir)) {
                    for (Path nsDir : nss.filter(Files::isDirectory).sorted().toList()) {
                        String ns = strip(nsDir.getFileName().toString());
                        Path base = nsDir.resolve(dir);
                        if (!Files.isDirectory(base)) continue;
                        try (Stream<Path> files = Files.walk(base)) {
                            for (Path f : files.filter(Files::isRegularFile).sorted().toList()) {
                                String rel = nsDir.relativize(f).toString().replace(f.getFileSystem().getSeparator(), "/");
                                ResourceLocation id = ResourceLocation.m_135820_(ns + ":" + strip(rel));
                                if (id != null && filter.test(id)) inPack.putIfAbsent(id, f);
                            }
                        }
                    }
                } catch (IOException e) {
                    // A listing error here aborts the whole listing with UncheckedIOException,
                    // whereas Minecraft's folder packs log such an error and go on.
                    throw new java.io.UncheckedIOException(e);
                }
            }
            inPack.forEach((id, f) -> out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack.id(), f)));
        }
        return out;
    }

    private static String strip(String s) { return s.endsWith("/") ? s.substring(0, s.length() - 1) : s; }

    /** Every class-path root (directory or jar) that holds a "<type>/" folder, in class-path order. */
    public static List<Path> classPathRoots(String type) {
        Map<String, Path> roots = new LinkedHashMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = MultiPackResourceManager.class.getClassLoader();
        try {
            for (URL url : Collections.list(cl.getResources(type))) {
                Path p = toPath(url.toURI());
                if (p != null && Files.isDirectory(p) && p.getParent() != null) roots.putIfAbsent(p.getParent().toUri().toString(), p.getParent());
            }
        } catch (Exception ignored) {
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path p = Path.of(entry).toAbsolutePath();
            Path root = Files.isDirectory(p) ? p
                    : Files.isRegularFile(p) && entry.endsWith(".jar") ? toPath(URI.create("jar:" + p.toUri() + "!/")) : null;
            if (root != null && Files.isDirectory(root.resolve(type))) roots.putIfAbsent(root.toUri().toString(), root);
        }
        return new ArrayList<>(roots.values());
    }

    private static Path toPath(URI uri) {
        try {
            if ("jar".equals(uri.getScheme())) {
                try {
                    FileSystems.getFileSystem(uri);
                } catch (FileSystemNotFoundException e) {
                    FileSystems.newFileSystem(uri, Map.of());
                }
            }
            return Path.of(uri);
        } catch (Exception e) {
            return null;
        }
    }
}
