// Stand-in für die Paper-API: statischer Zugang zum laufenden Stand-in-Server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    /**
     * Replaces any earlier server, while Bukkit throws when a server is set a second time.
     */
    public static void setServer(Server s)          { server = s; }
    public static Server getServer()                { return server; }
    public static BukkitScheduler getScheduler()    { return server.getScheduler(); }
    public static Player getPlayer(UUID uuid)       { return server.getPlayer(uuid); }
    public static Player getPlayer(String name)     { return server.getPlayer(name); }
    public static OfflinePlayer getOfflinePlayer(UUID uuid) { return server.getOfflinePlayer(uuid); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static World getWorld(String name)       { return server.getWorld(name); }
}
