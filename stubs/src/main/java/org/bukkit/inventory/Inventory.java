// Stand-in für die Paper-API: ein Inventar mit festen Plätzen (Items werden nicht gestapelt).
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

public class Inventory {

    private final ItemStack[] contents;

    public Inventory(int size) { contents = new ItemStack[size]; }

    public int getSize()                          { return contents.length; }
    public ItemStack getItem(int slot)            { return contents[slot]; }
    public void setItem(int slot, ItemStack item) { contents[slot] = item; }
    public ItemStack[] getContents()              { return contents.clone(); }
    public void clear()                           { Arrays.fill(contents, null); }

    /** Legt jedes Item in den ersten freien Platz; was nicht passt, kommt zurück (Index → Item) */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> overflow = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            // Only empty slots count here, while Paper first tops up matching stacks that are not
            // yet full.
            int free = Arrays.asList(contents).indexOf(null);
            if (free < 0) overflow.put(i, items[i]);
            else contents[free] = items[i];
        }
        return overflow;
    }
}
