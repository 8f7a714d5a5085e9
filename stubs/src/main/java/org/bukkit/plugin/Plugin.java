// Stand-in für die Paper-API.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
