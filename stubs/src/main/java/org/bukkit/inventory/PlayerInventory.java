// Stand-in für die Paper-API: das Inventar eines Spielers (36 Plätze).
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {

    /**
     * Paper's player inventory reports 41 slots, counting armor and off-hand; this one has 36.
     */
    public PlayerInventory() { super(36); }
}
