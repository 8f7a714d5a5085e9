// Stand-in für die Paper-API: die eine Welt des Stand-in-Servers mit Blöcken, Entities und gedroppten Items.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

public class World {

    private final String name;
    private final Map<List<Integer>, Block> blocks   = new HashMap<>();
    private final Map<Integer, Entity>      entities = new LinkedHashMap<>();
    private final List<ItemStack>           dropped  = new ArrayList<>();
    private int lastEntityId;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), k -> new Block(this, x, y, z));
    }

    public int nextEntityId() { return ++lastEntityId; }

    public Entity spawnEntity(Location loc, String entityName) {
        Entity entity = new Entity(entityName, loc);
        entities.put(entity.getEntityId(), entity);
        Bukkit.getServer().print("* Entity " + entity.getEntityId() + " gespawnt: " + entityName + " bei " + loc);
        return entity;
    }

    public Entity getEntity(int id) { return entities.get(id); }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getEntityId()) != null)
            Bukkit.getServer().print("* Entity " + entity.getEntityId() + " entfernt");
    }

    /**
     * Only stores and prints the stack; Bukkit spawns an Item entity in the world and returns it.
     */
    public void dropItem(Location loc, ItemStack item) {
        dropped.add(item);
        Bukkit.getServer().print("* Item gedroppt bei " + loc + ": " + item);
    }

    /**
     * No random offset as in Bukkit's dropItemNaturally.
     */
    public void dropItemNaturally(Location loc, ItemStack item) { dropItem(loc, item); }

    public List<ItemStack> getDroppedItems() { return dropped; }
}
