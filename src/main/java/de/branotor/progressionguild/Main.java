/*
 * Bukkit plugin entry point: on enable it builds one instance of each manager and service, loads
 * stored house anchors and guilds, registers the "pguild" command and the event listener, and on
 * disable saves every guild the guild manager holds. Other code reaches these objects through the
 * static instance and the accessor methods, which return null until onEnable has assigned them.
 */
package de.branotor.progressionguild;

import de.branotor.progressionguild.command.GuildCommand;
import de.branotor.progressionguild.config.GuildConfig;
import de.branotor.progressionguild.gui.GuildBookGui;
import de.branotor.progressionguild.guild.GuildInviteManager;
import de.branotor.progressionguild.guild.GuildLevelManager;
import de.branotor.progressionguild.guild.GuildManager;
import de.branotor.progressionguild.house.GuildHouseManager;
import de.branotor.progressionguild.listener.GuildListener;
import de.branotor.progressionguild.session.GuildChatSession;
import de.branotor.progressionguild.storage.GuildStorage;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class Main extends JavaPlugin {

    /**
     * Assigned first in onEnable, so getInstance already returns this plugin while the managers
     * below are being constructed; null before enable.
     */
    private static Main instance;

    private GuildConfig config;
    private GuildStorage storage;
    private GuildManager guildManager;
    private GuildInviteManager inviteManager;
    private GuildLevelManager levelManager;
    private GuildHouseManager houseManager;
    private GuildBookGui bookGui;
    private GuildChatSession chatSession;

    @Override
    public void onEnable() {
        instance = this;

        // Manager initialisieren
        config        = new GuildConfig(this);
        // Each manager receives the plugin rather than its siblings, so an accessor call made
        // during construction sees only the fields assigned above it in this sequence.
        storage       = new GuildStorage(this);
        levelManager  = new GuildLevelManager(this);
        houseManager  = new GuildHouseManager(this);
        guildManager  = new GuildManager(this);
        inviteManager = new GuildInviteManager(this);
        bookGui       = new GuildBookGui(this);
        chatSession   = new GuildChatSession();

        // Häuser & Gilden laden
        houseManager.loadAnchors(storage.loadAllAnchors());
        // Anchors are handed to the house manager before loadAll, so the house manager already
        // holds them while the guilds load.
        guildManager.loadAll();

        // Command
        PluginCommand cmd = getCommand("pguild");
        // getCommand returns null when the plugin descriptor does not declare the command; the
        // command is then left without an executor.
        if (cmd != null) {
            // One handler object serves as both executor and tab completer.
            GuildCommand handler = new GuildCommand(this);
            cmd.setExecutor(handler);
            cmd.setTabCompleter(handler);
        }

        // Listener
        getServer().getPluginManager().registerEvents(new GuildListener(this), this);

        getLogger().info("ProgressionGuild aktiviert — " + guildManager.getAllGuilds().size() + " Gilden geladen.");
    }

    /**
     * Saves the guilds with one saveGuild call per guild the manager currently holds.
     */
    @Override
    public void onDisable() {
        // Alle Gilden speichern
        guildManager.getAllGuilds().forEach(storage::saveGuild);
        getLogger().info("ProgressionGuild deaktiviert.");
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    public static Main getInstance()                { return instance; }
    public GuildConfig        config()              { return config; }
    public GuildStorage       storage()             { return storage; }
    public GuildManager       guildManager()        { return guildManager; }
    public GuildInviteManager inviteManager()       { return inviteManager; }
    public GuildLevelManager  levelManager()        { return levelManager; }
    public GuildHouseManager  houseManager()        { return houseManager; }
    public GuildBookGui       bookGui()             { return bookGui; }
    public GuildChatSession   chatSession()         { return chatSession; }
}
