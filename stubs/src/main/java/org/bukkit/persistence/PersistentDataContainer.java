// Stand-in für die Paper-API: ein Wert je Schlüssel; gelesen wird er nur mit seinem Typ.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) { values.put(key, value); }

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) {
        return type.type().isInstance(values.get(key));
    }

    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        return has(key, type) ? type.type().cast(values.get(key)) : null;
    }

    @Override
    public String toString() { return values.toString(); }
}
