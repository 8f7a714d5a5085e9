// Stand-in für die Paper-API: ein Spieler des Stand-in-Servers; seine Nachrichten gehen auf die Konsole.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.BookMeta;

public class Player extends Entity implements CommandSender, OfflinePlayer {

    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private boolean op;

    public Player(UUID uuid, String name, Location location) {
        super(name, location);
        this.uuid = uuid;
    }

    public UUID getUniqueId()             { return uuid; }
    public PlayerInventory getInventory() { return inventory; }
    public void setOp(boolean op)         { this.op = op; }
    /**
     * No teleport event is fired, so nothing can cancel the move.
     */
    public void teleport(Location loc)    { this.location = loc.clone(); }

    /** Nur Operatoren haben Rechte (progressionguild.admin ist default: op) */
    @Override
    public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(String message) { Bukkit.getServer().print("[" + getName() + "] " + message); }

    public boolean performCommand(String command) { return Bukkit.getServer().dispatch(this, command); }

    /**
     * Prints title and pages as messages instead of opening a book screen.
     */
    public void openBook(ItemStack book) {
        BookMeta meta = (BookMeta) book.getItemMeta();
        sendMessage("Buch \"" + meta.getTitle() + "\"");
        meta.pages().forEach(page -> sendMessage(Server.plain(page)));
    }
}
