// Stand-in für die Paper-API: ein Spieler setzt einen Block aus seiner Hand.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps only player, placed block and item; Paper's event also gives the block placed against, the
 * replaced state and the hand.
 */
public class BlockPlaceEvent extends Event {

    private final Player player;
    private final Block placed;
    private final ItemStack itemInHand;

    public BlockPlaceEvent(Player player, Block placed, ItemStack itemInHand) {
        this.player     = player;
        this.placed     = placed;
        this.itemInHand = itemInHand;
    }

    public Player getPlayer()        { return player; }
    public Block getBlockPlaced()    { return placed; }
    public ItemStack getItemInHand() { return itemInHand; }
}
