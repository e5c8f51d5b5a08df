// Stand-in for the Paper server API: typed values by key, held by items, barrels, players and entities.
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new HashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, copyOf(type.getComplexType().cast(value)));
    }

    /** Only when a value is stored under the key as that type. */
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        return has(key, type) ? type.getComplexType().cast(copyOf(values.get(key))) : null;
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C fallback) {
        C value = get(key, type);
        return value == null ? fallback : value;
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        values.forEach((k, v) -> copy.values.put(k, copyOf(v)));
        return copy;
    }

    /** Arrays are stored and handed out as copies, as a stored value would be. */
    private static Object copyOf(Object value) {
        if (value instanceof int[] a) return a.clone();
        if (value instanceof long[] a) return a.clone();
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PersistentDataContainer c) || !c.values.keySet().equals(values.keySet())) return false;
        for (var e : values.entrySet()) if (!Objects.deepEquals(e.getValue(), c.values.get(e.getKey()))) return false;
        return true;
    }

    @Override
    public int hashCode() { return values.keySet().hashCode(); }
}
