/*
 * Reads settings from config.yml and texts from messages.yml, copying the bundled defaults into
 * the data folder when a file is absent, and exposes getters with fallback values. Getters read
 * the configuration loaded by the last reload on every call. Colour strings have every '&'
 * replaced by '§', so a literal ampersand in those texts is converted as well.
 */
package de.branotor.progressionguild.config;

import de.branotor.progressionguild.Main;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class GuildConfig {

    private final Main plugin;
    private FileConfiguration cfg;
    private FileConfiguration messages;

    public GuildConfig(Main plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        this.cfg = plugin.getConfig();

        File msgFile = new File(plugin.getDataFolder(), "messages.yml");
        // The bundled file is written only when missing, so edits made on the server are kept.
        if (!msgFile.exists()) plugin.saveResource("messages.yml", false);
        this.messages = YamlConfiguration.loadConfiguration(msgFile);
    }

    public int getMaxMembers()         { return cfg.getInt("guild.max-members", 30); }
    public int getGuildMaxLevel()      { return cfg.getInt("guild.max-level", 1000); }
    public double getGuildXpPerLevel() { return cfg.getDouble("guild.xp-per-level", 100); }

    public List<Integer> getHouseGates() { return cfg.getIntegerList("guild.house-gates"); }
    public int getMaxHouses()          { return cfg.getInt("guild.max-houses", 5); }

    public String getRankDisplayName(String rankName) {
        // Falls back to the raw rank name, so a missing "ranks.OFFICER.display" yields "OFFICER".
        return cfg.getString("ranks." + rankName + ".display", rankName)
                .replace("&", "§");
    }

    public String getRankPrefix(String rankName) {
        return cfg.getString("ranks." + rankName + ".prefix", "")
                .replace("&", "§");
    }

    public double getChestUpgradeCost() { return cfg.getDouble("bank.chest-upgrade-cost", 500); }
    public int getMaxChestSlots()       { return cfg.getInt("bank.max-chest-slots", 10); }
    public String getNpcGuildPdcKey()   { return cfg.getString("npc.guild-npc-key", "progressionguild:guild_npc"); }
    public String getNpcInfoPdcKey()    { return cfg.getString("npc.info-npc-key", "guild_info_npc"); }

    public String getMsg(String key) {
        // A missing key yields a visible placeholder naming the key instead of null.
        String raw = messages.getString(key, "§c[Guild] Msg fehlt: " + key);
        return raw.replace("&", "§");
    }
}
