// Stand-in für die Paper-API: Position in einer Welt; gleich bei gleicher Welt und gleichen Block-Koordinaten.
package org.bukkit;

import java.util.Objects;

import org.bukkit.block.Block;

public class Location {

    private final World world;
    private double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World  getWorld()  { return world; }
    public double getX()      { return x; }
    public double getY()      { return y; }
    public double getZ()      { return z; }
    public int    getBlockX() { return (int) Math.floor(x); }
    public int    getBlockY() { return (int) Math.floor(y); }
    public int    getBlockZ() { return (int) Math.floor(z); }

    public Block getBlock() { return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ()); }

    public Location add(double dx, double dy, double dz) {
        x += dx; y += dy; z += dz;
        return this;
    }

    public Location subtract(double dx, double dy, double dz) { return add(-dx, -dy, -dz); }

    @Override
    public Location clone() { return new Location(world, x, y, z); }

    @Override
    public boolean equals(Object o) {
        // The same world object and the same block coordinates suffice, so x 1.2 equals x 1.9;
        // Bukkit compares exact coordinates, yaw and pitch.
        return o instanceof Location l && world == l.world && getBlockX() == l.getBlockX()
            && getBlockY() == l.getBlockY() && getBlockZ() == l.getBlockZ();
    }

    @Override
    public int hashCode() { return Objects.hash(world, getBlockX(), getBlockY(), getBlockZ()); }

    @Override
    public String toString() { return x + " " + y + " " + z; }
}
