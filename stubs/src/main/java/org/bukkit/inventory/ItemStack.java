// Stand-in für die Paper-API: ein Item-Stapel; Meta gilt erst nach setItemMeta.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type   = type;
        this.amount = amount;
    }

    public Material getType()         { return type; }
    public int getAmount()            { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public boolean hasItemMeta()      { return meta != null; }

    public ItemMeta getItemMeta() {
        // Returns the stored meta itself, not a copy as Bukkit does, so edits apply at once.
        if (meta != null) return meta;
        return type == Material.WRITTEN_BOOK ? new BookMeta() : new ItemMeta();
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }

    @Override
    public String toString() { return type + " x" + amount + (meta != null ? " " + meta : ""); }
}
