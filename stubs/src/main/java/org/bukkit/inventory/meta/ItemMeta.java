// Stand-in für die Paper-API: Name, Beschreibung und PDC eines Items.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {

    private final PersistentDataContainer data = new PersistentDataContainer();
    private Component displayName;
    private List<Component> lore = List.of();

    public void displayName(Component name)  { this.displayName = name; }
    /**
     * A null list throws here, while Paper's lore(null) removes the lore.
     */
    public void lore(List<Component> lore)   { this.lore = List.copyOf(lore); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public String toString() {
        return (displayName != null ? "\"" + Server.plain(displayName) + "\" " : "") + data;
    }
}
