// Stand-in für die Paper-API: wer einen Befehl schickt (Spieler oder Konsole).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

/**
 * hasPermission grants everything to any sender that does not override it, while Paper checks each
 * sender's real permissions.
 */
public interface CommandSender {

    void sendMessage(String message);

    default void sendMessage(Component message) { sendMessage(Server.plain(message)); }

    /** Die Konsole darf alles */
    default boolean hasPermission(String permission) { return true; }
}
