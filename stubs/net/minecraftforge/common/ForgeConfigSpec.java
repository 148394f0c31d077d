// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec: typed config values kept in a plain `key = value` file with [section] headers.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

public class ForgeConfigSpec {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private final List<ConfigValue<?>> values;
    private final Map<String, String[]> sectionComments;
    private Path file;
    private boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<String, String[]> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        values.forEach(v -> v.spec = this);
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Reads the file; missing or invalid entries get their defaults (in-range numbers are clamped) and the file is rewritten then. */
    public void load(Path file) {
        // Forge has no load(Path); its specs are filled from TOML files by the mod config system.
        this.file = file;
        Map<String, String> raw = new HashMap<>();
        try {
            String section = "";
            for (String line : Files.exists(file) ? Files.readAllLines(file) : List.<String>of()) {
                String s = line.strip();
                int eq = s.indexOf('=');
                if (s.startsWith("[") && s.endsWith("]")) section = s.substring(1, s.length() - 1).strip();
                else if (!s.startsWith("#") && eq > 0) raw.put(join(section, s.substring(0, eq).strip()), s.substring(eq + 1).strip());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        boolean clean = true;
        for (ConfigValue<?> v : values) clean &= v.read(raw.get(join(v.section, v.key)));
        loaded = true;
        if (!clean) save();
    }

    /** Writes every value (root keys first, then each section) to the file this spec was loaded from. */
    public void save() {
        if (file == null) return;
        Map<String, List<ConfigValue<?>>> bySection = new LinkedHashMap<>();
        bySection.put("", new ArrayList<>());
        values.forEach(v -> bySection.computeIfAbsent(v.section, k -> new ArrayList<>()).add(v));
        StringBuilder out = new StringBuilder();
        bySection.forEach((section, list) -> {
            if (!section.isEmpty()) {
                if (out.length() > 0) out.append('\n');
                for (String c : sectionComments.getOrDefault(section, new String[0])) out.append("# ").append(c).append('\n');
                out.append('[').append(section).append("]\n");
            }
            for (ConfigValue<?> v : list) {
                for (String c : v.comment) out.append("# ").append(c).append('\n');
                out.append(v.key).append(" = ").append(GSON.toJson(v.value)).append('\n');
            }
        });
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String join(String section, String key) {
        return section.isEmpty() ? key : section + "." + key;
    }

    /** File text -> Boolean, Integer/Long, Double, String or List of those. */
    private static Object toJava(JsonElement e) {
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            e.getAsJsonArray().forEach(x -> list.add(toJava(x)));
            return list;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (!p.isNumber()) return p.getAsString();
        String n = p.getAsString();
        if (n.contains(".") || n.contains("e") || n.contains("E")) return p.getAsDouble();
        long l = p.getAsLong();
        return l == (int) l ? (Object) (int) l : (Object) l;
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, String[]> sectionComments = new HashMap<>();
        private final List<String> path = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) {
            comment = lines;
            return this;
        }

        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            if (comment.length > 0) sectionComments.put(String.join(".", path), comment);
            comment = new String[0];
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String key, boolean def) {
            return add(new BooleanValue(this, key, def));
        }

        /**
         * Forge adds a "Range: min ~ max" line to the entry's comment; this stub does not.
         */
        public IntValue defineInRange(String key, int def, int min, int max) {
            return add(new IntValue(this, key, def, o -> o instanceof Integer i ? Math.max(min, Math.min(max, i)) : null));
        }

        public DoubleValue defineInRange(String key, double def, double min, double max) {
            return add(new DoubleValue(this, key, def, o -> o instanceof Number n ? Math.max(min, Math.min(max, n.doubleValue())) : null));
        }

        @SuppressWarnings("unchecked")
        public <T> ConfigValue<List<? extends T>> defineList(String key, List<? extends T> def, Predicate<Object> elementValidator) {
            return add(new ConfigValue<>(this, key, def,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator) ? (List<? extends T>) l : null));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = new String[0];
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final String section, key;
        private final String[] comment;
        private final T def;
        private final Function<Object, T> adapt;
        private ForgeConfigSpec spec;
        private T value;

        ConfigValue(Builder builder, String key, T def, Function<Object, T> adapt) {
            this.section = String.join(".", builder.path);
            this.key = key;
            this.comment = builder.comment;
            this.def = def;
            this.adapt = adapt;
            this.value = def;
        }

        public T get() {
            if (spec == null || !spec.loaded) throw new IllegalStateException("Cannot get config value before config is loaded.");
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        /** Writes the whole spec's file. */
        public void save() {
            spec.save();
        }

        /** Takes the file text of this entry; false when it was missing or had to be corrected. */
        private boolean read(String text) {
            Object parsed = null;
            try {
                if (text != null) parsed = toJava(JsonParser.parseString(text));
            } catch (RuntimeException ignored) {
                // unparsable: default
            }
            T v = parsed == null ? null : adapt.apply(parsed);
            value = v == null ? def : v;
            return v != null && v.equals(parsed);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder b, String key, boolean def) {
            super(b, key, def, o -> o instanceof Boolean x ? x : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder b, String key, int def, Function<Object, Integer> adapt) {
            super(b, key, def, adapt);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(Builder b, String key, double def, Function<Object, Double> adapt) {
            super(b, key, def, adapt);
        }
    }
}
