// Stand-in für die ProgressionAPI: eine Münze ist ein Item mit seinem Wert je Stück als PDC-Tag.
package de.branotor.progressionapi.economy;

import java.util.Optional;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class CoinEconomy implements EconomyApi {

    private static final NamespacedKey COIN_VALUE = new NamespacedKey("progressionapi", "coin_value");

    @Override
    public boolean isCoinItem(ItemStack item) {
        return item.hasItemMeta()
            && item.getItemMeta().getPersistentDataContainer().has(COIN_VALUE, PersistentDataType.INTEGER);
    }

    @Override
    public int getCoinValue(ItemStack item) {
        return isCoinItem(item) ? item.getItemMeta().getPersistentDataContainer().get(COIN_VALUE, PersistentDataType.INTEGER) : 0;
    }

    @Override
    public Optional<ItemStack> mintCoinForDrop(int amount) {
        if (amount <= 0) return Optional.empty();
        ItemStack coin = new ItemStack(Material.GOLD_NUGGET);
        ItemMeta meta = coin.getItemMeta();
        meta.displayName(Component.text("Münze (" + amount + ")"));
        meta.getPersistentDataContainer().set(COIN_VALUE, PersistentDataType.INTEGER, amount);
        coin.setItemMeta(meta);
        return Optional.of(coin);
    }
}
