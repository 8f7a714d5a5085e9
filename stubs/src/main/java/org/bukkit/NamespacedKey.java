// Stand-in für die Paper-API: Schlüssel "namespace:key" für PersistentDataContainer.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/**
 * Any namespace or key is accepted here, while Paper throws on characters outside lowercase
 * letters, digits and . _ -.
 */
public record NamespacedKey(String namespace, String key) {

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    @Override
    public String toString() { return namespace + ":" + key; }
}
