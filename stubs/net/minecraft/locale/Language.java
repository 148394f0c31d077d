// Stand-in for Minecraft 1.20.1's net.minecraft.locale.Language: the English (en_us) table, read from every assets/<ns>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Language {
    private static volatile Language instance;
    private final Map<String, String> table;
    private final Set<String> triedNamespaces = new HashSet<>();

    public Language(Map<String, String> table) { this.table = new HashMap<>(table); }

    public static Language m_128107_() { // getInstance
        Language l = instance;
        if (l == null) synchronized (Language.class) { if ((l = instance) == null) instance = l = new Language(loadClasspath()); }
        return l;
    }

    public String m_6834_(String key) { return m_6722_(key) ? table.get(key) : key; } // getOrDefault
    /**
     * Minecraft's has() only looks up the loaded table, while here a miss can read more files and
     * grow the table.
     */
    public boolean m_6722_(String key) { // has; on a miss also loads assets/<segment>/lang/en_us.json for each segment of the key through the class loader
        if (table.containsKey(key)) return true;
        for (String seg : key.split("\\.")) {
            if (seg.isEmpty() || !triedNamespaces.add(seg)) continue;
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader() != null ? Thread.currentThread().getContextClassLoader() : Language.class.getClassLoader();
                for (Enumeration<URL> urls = cl.getResources("assets/" + seg + "/lang/en_us.json"); urls.hasMoreElements(); )
                    try (InputStream in = urls.nextElement().openStream()) { read(new InputStreamReader(in, StandardCharsets.UTF_8), table); }
            } catch (Exception ignored) {
                // unreadable resource: key stays untranslated
            }
        }
        return table.containsKey(key);
    }
    public Map<String, String> entries() { return table; }

    private static Map<String, String> loadClasspath() {
        Map<String, String> out = new HashMap<>();
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (entry.isEmpty()) continue;
            Path p = Path.of(entry);
            try {
                if (Files.isDirectory(p.resolve("assets"))) {
                    try (var dirs = Files.list(p.resolve("assets"))) {
                        for (Path ns : (Iterable<Path>) dirs::iterator) {
                            Path f = ns.resolve("lang/en_us.json");
                            if (Files.isRegularFile(f)) try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) { read(r, out); }
                        }
                    }
                } else if (Files.isRegularFile(p) && entry.endsWith(".jar")) {
                    try (ZipFile zip = new ZipFile(p.toFile())) {
                        for (Enumeration<? extends ZipEntry> en = zip.entries(); en.hasMoreElements(); ) {
                            ZipEntry e = en.nextElement();
                            if (e.getName().matches("assets/[^/]+/lang/en_us\\.json")) try (InputStream in = zip.getInputStream(e)) { read(new InputStreamReader(in, StandardCharsets.UTF_8), out); }
                        }
                    }
                }
            } catch (Exception ignored) {
                // unreadable class-path entry: no translations from it
            }
        }
        return out;
    }

    private static void read(Reader r, Map<String, String> out) {
        JsonElement root = JsonParser.parseReader(r);
        if (!root.isJsonObject()) return;
        JsonObject o = root.getAsJsonObject();
        // Skips values that are not JSON primitives and stores the text unchanged; Minecraft
        // throws on such values and rewrites %d and %f style placeholders to %s.
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (e.getValue().isJsonPrimitive()) out.putIfAbsent(e.getKey(), e.getValue().getAsString());
    }
}
