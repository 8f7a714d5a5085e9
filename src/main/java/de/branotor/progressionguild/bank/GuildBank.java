/*
 * Holds one guild's coin balance and its registered chest blocks, and supplies static helpers that
 * create and recognise the chest item carrying a persistent-data marker. Chest registration is
 * capped by the purchased slot count, so a slot must be bought before addChestLocation can
 * succeed. Locations match on world and block coordinates only, so positions inside the same block
 * count as equal.
 */
package de.branotor.progressionguild.bank;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

public class GuildBank {

    // ── Gildentruhe PDC ───────────────────────────────────────────────────────

    public static NamespacedKey chestItemKey(Plugin plugin) {
        // The key is namespaced by the given plugin, so creating and checking items must use the
        // same plugin to agree.
        return new NamespacedKey(plugin, "guild_chest");
    }

    public static ItemStack createChestItem(Plugin plugin) {
        ItemStack item = new ItemStack(Material.CHEST);
        ItemMeta meta  = item.getItemMeta();
        // The name keeps the legacy section-sign colour code inside a plain text component, and
        // italic is switched off because item display names render italic by default.
        meta.displayName(Component.text("§6Gildentruhe").decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(
                Component.text("§7Platziere diese Truhe"),
                Component.text("§7um sie in die Gildenkasse"),
                Component.text("§7einzubinden.")
        ));
        // The stored byte value is never read back; isGuildChestItem only tests whether the key is
        // present with the BYTE type.
        meta.getPersistentDataContainer().set(chestItemKey(plugin), PersistentDataType.BYTE, (byte) 1);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * False for null or meta-less items; an ordinary chest without the marker also returns false.
     */
    public static boolean isGuildChestItem(Plugin plugin, ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer()
                .has(chestItemKey(plugin), PersistentDataType.BYTE);
    }

    // ── Instanz ───────────────────────────────────────────────────────────────

    private double coins = 0.0;
    /**
     * Caps how many chest locations can be registered; starting at 0 means no chest can be added
     * until a slot is bought.
     */
    private int purchasedChestSlots = 0;
    private final List<Location> chestLocations = new ArrayList<>();

    public double getCoins()   { return coins; }

    /**
     * Zero and negative amounts are ignored without any signal to the caller.
     */
    public void   addCoins(double amount)  { if (amount > 0) coins += amount; }

    /**
     * All or nothing: with 100 coins, removing 150 returns false and leaves 100; removing 0 or a
     * negative amount also returns false.
     */
    public boolean removeCoins(double amount) {
        if (amount > 0 && coins >= amount) { coins -= amount; return true; }
        return false;
    }

    /**
     * Negative input clamps to zero, so setCoins(-5) stores 0.
     */
    public void setCoins(double amount) { this.coins = Math.max(0, amount); }

    public int  getPurchasedChestSlots()              { return purchasedChestSlots; }
    /**
     * No bounds are applied; a value below the current chest count keeps the existing locations
     * but blocks new ones.
     */
    public void setPurchasedChestSlots(int slots)     { this.purchasedChestSlots = slots; }
    public void addPurchasedChestSlot()               { this.purchasedChestSlots++; }

    public List<Location> getChestLocations() {
        // Read-only view backed by the live list, so later additions and removals show through it.
        return Collections.unmodifiableList(chestLocations);
    }

    public boolean addChestLocation(Location loc) {
        if (chestLocations.size() >= purchasedChestSlots) return false;
        // Stored as a clone so later changes to the caller's Location cannot move the entry; with
        // 2 slots and 2 chests, a third call returns false.
        chestLocations.add(loc.clone());
        return true;
    }

    public boolean removeChestLocation(Location loc) {
        // Removes every entry in the same world and block and returns true if at least one was
        // removed; entries whose world is null never match.
        return chestLocations.removeIf(l ->
                l.getWorld() != null && l.getWorld().equals(loc.getWorld()) &&
                l.getBlockX() == loc.getBlockX() &&
                l.getBlockY() == loc.getBlockY() &&
                l.getBlockZ() == loc.getBlockZ()
        );
    }

    /**
     * Uses the same world and block-coordinate match as removeChestLocation.
     */
    public boolean isRegisteredChest(Location loc) {
        return chestLocations.stream().anyMatch(l ->
                l.getWorld() != null && l.getWorld().equals(loc.getWorld()) &&
                l.getBlockX() == loc.getBlockX() &&
                l.getBlockY() == loc.getBlockY() &&
                l.getBlockZ() == loc.getBlockZ()
        );
    }

    public int getChestCount() { return chestLocations.size(); }
}
