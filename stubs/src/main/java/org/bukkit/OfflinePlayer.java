// Stand-in für die Paper-API: ein Spieler, der nicht online sein muss.
package org.bukkit;

public interface OfflinePlayer {

    /** Name des Spielers, null wenn er nie auf dem Server war */
    String getName();
}
