// Stand-in für die ProgressionAPI (Economy): Münzen als Items.
package de.branotor.progressionapi.economy;

import java.util.Optional;

import org.bukkit.inventory.ItemStack;

public interface EconomyApi {

    boolean isCoinItem(ItemStack item);

    /** Wert eines Stücks; Aufrufer multiplizieren mit der Anzahl */
    int getCoinValue(ItemStack item);

    /** Eine Münze im Wert amount, leer bei amount <= 0 */
    Optional<ItemStack> mintCoinForDrop(int amount);
}
