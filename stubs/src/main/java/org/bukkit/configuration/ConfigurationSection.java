// Stand-in für die Paper-API: ein Abschnitt einer YAML-Konfiguration mit Punkt-Pfaden; Schlüssel sind immer Strings.
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

    protected final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * There are no defaults here: a missing path gives null where Bukkit would consult its
     * defaults, and the separator is always a dot.
     */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) return values.get(path);
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection s
            ? s.get(path.substring(dot + 1)) : null;
    }

    /** Setzt einen Wert; null entfernt ihn. Maps werden zu Abschnitten. */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            if (!(values.get(head) instanceof ConfigurationSection)) {
                if (value == null) return;
                values.put(head, new ConfigurationSection());
            }
            ((ConfigurationSection) values.get(head)).set(path.substring(dot + 1), value);
        } else if (value == null) {
            values.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection();
            map.forEach((k, v) -> section.set(String.valueOf(k), v));
            values.put(path, section);
        } else {
            values.put(path, value);
        }
    }

    public boolean contains(String path) { return get(path) != null; }

    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        values.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof ConfigurationSection s) s.getKeys(true).forEach(sub -> keys.add(k + "." + sub));
        });
        return keys;
    }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object v = get(path);
        return v != null ? v.toString() : def;
    }

    public int getInt(String path)             { return getInt(path, 0); }
    public int getInt(String path, int def)    { return get(path) instanceof Number n ? n.intValue() : def; }
    public long getLong(String path, long def) { return get(path) instanceof Number n ? n.longValue() : def; }
    public double getDouble(String path)       { return getDouble(path, 0); }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public List<Integer> getIntegerList(String path) {
        // Keeps only number elements; Bukkit also parses numeric strings and characters.
        return get(path) instanceof List<?> list
            ? list.stream().filter(Number.class::isInstance).map(n -> ((Number) n).intValue()).toList()
            : List.of();
    }

    /** Als verschachtelte Maps, zum Schreiben */
    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return map;
    }
}
