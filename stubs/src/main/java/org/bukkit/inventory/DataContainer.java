// Stand-in for the Paper API: written from the WDCZ plug-in's callers, not Paper's code.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

// The persistent data of an item meta; copied with the meta.
final class DataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (!type.getComplexType().isInstance(value)) throw new IllegalArgumentException("value does not fit " + type.getComplexType());
        // Keeps the complex value as is; Paper converts it with toPrimitive on set and back with
        // fromPrimitive on get.
        values.put(key, value);
    }

    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getComplexType().isInstance(v)) throw new IllegalArgumentException(key + " is not a " + type.getComplexType());
        return type.getComplexType().cast(v);
    }

    @Override public void remove(NamespacedKey key) { values.remove(key); }

    DataContainer copy() {
        DataContainer out = new DataContainer();
        out.values.putAll(values);
        return out;
    }

    @Override public boolean equals(Object o) { return o instanceof DataContainer d && d.values.equals(values); }

    @Override public int hashCode() { return values.hashCode(); }

    @Override public String toString() { return values.toString(); }
}
