// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.GameRules: statically registered rule types; each GameRules instance holds one value per key (created lazily for keys registered later).
package net.minecraft.world.level;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();
    private final Map<Key<?>, Value<?>> rules = new LinkedHashMap<>();

    public GameRules() { GAME_RULE_TYPES.forEach((k, t) -> rules.put(k, t.m_46352_())); }

    public static synchronized <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) { // register
        Key<T> key = new Key<>(name, category);
        // On a duplicate the first registered type stays in the map, whereas Minecraft's put has
        // already replaced it with the new type before throwing.
        if (GAME_RULE_TYPES.putIfAbsent(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }

    /** Stand-in: all registered keys in registration order. */
    public static synchronized Iterable<Key<?>> keys() { return Collections.unmodifiableSet(GAME_RULE_TYPES.keySet()); }

    /**
     * Keys registered after this instance was built get a fresh default value on first access, and
     * unknown keys throw IllegalArgumentException; Minecraft's getRule simply returns null in both
     * cases.
     */
    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) { return (T) value(key); } // getRule

    private Value<?> value(Key<?> key) {
        Value<?> v = rules.get(key);
        if (v == null) {
            Type<?> type = GAME_RULE_TYPES.get(key);
            if (type == null) throw new IllegalArgumentException("Tried to access invalid game rule " + key);
            rules.put(key, v = type.m_46352_());
        }
        return v;
    }

    public boolean m_46207_(Key<BooleanValue> key) { return m_46170_(key).m_46223_(); } // getBoolean

    /** Stand-in: every rule value of this instance by key (all registered keys). */
    public Map<Key<?>, Value<?>> all() {
        Map<Key<?>, Value<?>> out = new LinkedHashMap<>();
        for (Key<?> k : keys()) out.put(k, value(k));
        return out;
    }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        public Key(String id, Category category) { this.id = id; this.category = category; }

        public String m_46328_() { return id; } // getId

        @Override public boolean equals(Object o) { return this == o || o instanceof Key<?> k && k.id.equals(id); }
        @Override public int hashCode() { return id.hashCode(); }
        @Override public String toString() { return id; }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;
        final BiConsumer<MinecraftServer, T> callback;

        Type(Function<Type<T>, T> constructor, BiConsumer<MinecraftServer, T> callback) { this.constructor = constructor; this.callback = callback; }

        public T m_46352_() { return constructor.apply(this); } // createRule
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> f_46360_; // type

        protected Value(Type<T> type) { this.f_46360_ = type; }

        /**
         * The callback fires even when the server is null, whereas Minecraft skips the callback
         * when no server is given.
         */
        @SuppressWarnings("unchecked")
        protected void m_46368_(MinecraftServer server) { f_46360_.callback.accept(server, (T) this); } // onChanged: runs the type's change callback

        public abstract String m_5831_(); // serialize
        public abstract void m_7377_(String value); // deserialize (no callback)
        public void m_46365_(String value, MinecraftServer server) { m_7377_(value); m_46368_(server); } // setFromString

        @Override public String toString() { return m_5831_(); }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) { super(type); this.value = value; }

        public static Type<BooleanValue> m_46252_(boolean def, BiConsumer<MinecraftServer, BooleanValue> onChange) { return new Type<>(t -> new BooleanValue(t, def), onChange); } // create
        public static Type<BooleanValue> m_46250_(boolean def) { return m_46252_(def, (s, v) -> {}); } // create
        public static Type<BooleanValue> m_46250_(boolean def, BiConsumer<MinecraftServer, BooleanValue> onChange) { return m_46252_(def, onChange); } // (contract spelling of m_46252_)

        public boolean m_46223_() { return value; } // get
        public void m_46246_(boolean v, MinecraftServer server) { value = v; m_46368_(server); } // set, then fire the change callback with that server
        @Override public String m_5831_() { return Boolean.toString(value); }
        @Override public void m_7377_(String s) { value = Boolean.parseBoolean(s); }
    }
}
