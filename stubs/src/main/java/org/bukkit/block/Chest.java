// Stand-in für die Paper-API: Zustand eines Truhen-Blocks.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

public class Chest implements BlockState {

    private final Inventory inventory = new Inventory(27);

    public Inventory getBlockInventory() { return inventory; }
}
