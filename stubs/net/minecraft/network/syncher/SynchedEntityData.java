// Stand-in for Minecraft 1.20.1's net.minecraft.network.syncher.SynchedEntityData: an entity's synced values; set() also pushes the value (through its serializer and a real buffer) to linked client copies.
package net.minecraft.network.syncher;

import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<? extends Entity>, Integer> ID_POOL = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, Item<?>> items = new LinkedHashMap<>();
    private final List<SynchedEntityData> mirrors = new ArrayList<>();
    private boolean dirty;

    public SynchedEntityData(Entity entity) { this.entity = entity; }

    /** Next free id for this class: one past the highest id defined for it or its nearest superclass. */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) { // defineId
        synchronized (ID_POOL) {
            int id;
            if (ID_POOL.containsKey(clazz)) id = ID_POOL.get(clazz) + 1;
            else {
                int last = -1;
                for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass())
                    if (ID_POOL.containsKey(c)) { last = ID_POOL.get(c); break; }
                id = last + 1;
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            ID_POOL.put(clazz, id);
            return serializer.m_135021_(id);
        }
    }

    public <T> void m_135372_(EntityDataAccessor<T> key, T value) { // define
        int id = key.m_135015_();
        if (items.containsKey(id)) throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        items.put(id, new Item<>(key, value));
    }

    @SuppressWarnings("unchecked")
    private <T> Item<T> item(EntityDataAccessor<T> key) {
        Item<?> it = items.get(key.m_135015_());
        if (it == null) throw new IllegalArgumentException("Unknown data id " + key.m_135015_() + " for " + entity);
        return (Item<T>) it;
    }

    public <T> T m_135370_(EntityDataAccessor<T> key) { return item(key).value; } // get

    public <T> void m_135381_(EntityDataAccessor<T> key, T value) { m_276349_(key, value, false); } // set

    public <T> void m_276349_(EntityDataAccessor<T> key, T value, boolean force) { // set(key, value, force)
        Item<T> it = item(key);
        if (force || !Objects.equals(value, it.value)) {
            it.value = value;
            it.dirty = true;
            dirty = true;
            for (SynchedEntityData m : mirrors) m.receive(it);
        }
    }

    private <T> void receive(Item<T> from) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        EntityDataSerializer<T> s = from.accessor.m_135016_();
        s.m_135025_(buf, from.value);
        T decoded = s.m_6709_(buf);
        @SuppressWarnings("unchecked") Item<T> mine = (Item<T>) items.get(from.accessor.m_135015_());
        if (mine == null) items.put(from.accessor.m_135015_(), new Item<>(from.accessor, decoded));
        else mine.value = decoded;
    }

    /** Stand-in sync: copies every value into {@code clientCopy} now and on every later set (the host links a server entity to its client mirror). */
    public void linkTo(SynchedEntityData clientCopy) {
        if (clientCopy == this || mirrors.contains(clientCopy)) return;
        mirrors.add(clientCopy);
        for (Item<?> it : items.values()) clientCopy.receive(it);
    }

    public Entity entity() { return entity; }

    private static final class Item<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        boolean dirty;

        Item(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.value = value; }
    }
}
