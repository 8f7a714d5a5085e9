// Stand-in für die Paper-API: ein Block der Stand-in-Welt; eine Truhe hat ein Inventar mit 27 Plätzen.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public class Block {

    private final World world;
    private final int x, y, z;
    private Material type = Material.AIR;
    private Chest chest;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }

    public Material getType() { return type; }

    public void setType(Material type) {
        this.type = type;
        if (type != Material.CHEST) chest = null;
        else if (chest == null) chest = new Chest();
    }

    /** Zustand des Blocks: eine {@link Chest} für Truhen, sonst null */
    public BlockState getState() { return chest; }

    public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    public Location getLocation() { return new Location(world, x, y, z); }
}
