// Stand-in für die Paper-API: ein Entity der Stand-in-Welt mit Nummer, Name, Position und PDC.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {

    private final int id;
    private final String name;
    private final PersistentDataContainer data = new PersistentDataContainer();
    protected Location location;

    public Entity(String name, Location location) {
        this.id       = location.getWorld().nextEntityId();
        this.name     = name;
        this.location = location.clone();
    }

    public int getEntityId()     { return id; }
    /**
     * Gives the name passed to the constructor; Paper's getName gives the custom name, or else the
     * entity type's name.
     */
    public String getName()      { return name; }
    public World getWorld()      { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
}
