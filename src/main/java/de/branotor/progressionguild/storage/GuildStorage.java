/*
 * Persists guilds as one YAML file per guild id in a "guilds" folder, and claimed anchor positions
 * in a shared anchors.yml. saveGuild rebuilds a guild's file from nothing: core fields, member
 * ranks, bank coins and slots, chest block positions, and houses. loadAllGuilds reads each file
 * back into GuildData and, while doing so, registers house anchors in loaded worlds with the house
 * manager, so that manager must already exist. Positions are stored as a world name plus block
 * coordinates, except NPC positions, which keep decimals.
 */
package de.branotor.progressionguild.storage;

import de.branotor.progressionguild.Main;
import de.branotor.progressionguild.guild.GuildData;
import de.branotor.progressionguild.guild.GuildRank;
import de.branotor.progressionguild.house.GuildHouseData;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.YamlConfiguration;

public class GuildStorage {

    private final Main plugin;
    private final File guildsDir;
    private final File anchorsFile;

    public GuildStorage(Main plugin) {
        this.plugin      = plugin;
        this.guildsDir   = new File(plugin.getDataFolder(), "guilds");
        this.anchorsFile = new File(plugin.getDataFolder(), "anchors.yml");
        // Creates the folder on first start; the result of mkdirs is not checked.
        guildsDir.mkdirs();
    }

    // ── Gilde speichern ───────────────────────────────────────────────────────

    public void saveGuild(GuildData guild) {
        var file = new File(guildsDir, guild.getGuildId() + ".yml");
        // A fresh config instead of the old file means that removed members, chests and houses
        // disappear from disk on the next save.
        var cfg  = new YamlConfiguration();

        cfg.set("id",         guild.getGuildId().toString());
        cfg.set("name",       guild.getName());
        cfg.set("leader",     guild.getLeader().toString());
        cfg.set("created-at", guild.getCreatedAt());
        cfg.set("level",      guild.getLevel());
        cfg.set("xp",         guild.getXp());

        // Mitglieder (UUID → Rank)
        for (var entry : guild.getMembers().entrySet()) {
            // Produces one section per member UUID, holding the rank's enum name, for example
            // OFFICER.
            cfg.set("members." + entry.getKey() + ".rank", entry.getValue().name());
        }

        // Bank
        cfg.set("bank.coins",                guild.getBank().getCoins());
        cfg.set("bank.purchased-chest-slots", guild.getBank().getPurchasedChestSlots());
        // Chests are keyed 0, 1, 2 in iteration order. The index only separates entries; loading
        // ignores it.
        int ci = 0;
        for (var loc : guild.getBank().getChestLocations()) {
            String path = "bank.chests." + ci++;
            // A location without a world is written under the name "world".
            cfg.set(path + ".world", loc.getWorld() != null ? loc.getWorld().getName() : "world");
            cfg.set(path + ".x",     loc.getBlockX());
            cfg.set(path + ".y",     loc.getBlockY());
            cfg.set(path + ".z",     loc.getBlockZ());
        }

        // Häuser
        int hi = 0;
        for (var house : guild.getHouses()) {
            String path  = "houses." + hi++;
            cfg.set(path + ".id", house.getHouseId().toString());
            var anchor = house.getAnchorLocation();
            // Uses the house's stored world name, because the anchor's World may be null when the
            // world was not loaded (see loadGuild).
            cfg.set(path + ".anchor.world", house.getWorldName());
            cfg.set(path + ".anchor.x",     anchor.getBlockX());
            cfg.set(path + ".anchor.y",     anchor.getBlockY());
            cfg.set(path + ".anchor.z",     anchor.getBlockZ());
            // Written even when the house has no NPC; loading falls back to -1 only when the key
            // is absent.
            cfg.set(path + ".npc-id",       house.getInfoNpcId());
            if (house.getInfoNpcLocation() != null) {
                var npc = house.getInfoNpcLocation();
                cfg.set(path + ".npc.world", npc.getWorld() != null ? npc.getWorld().getName() : "world");
                // Doubles keep fractional positions such as 10.5 instead of rounding them to the
                // block.
                cfg.set(path + ".npc.x",     npc.getX());
                cfg.set(path + ".npc.y",     npc.getY());
                cfg.set(path + ".npc.z",     npc.getZ());
            }
        }

        try {
            cfg.save(file);
        } catch (IOException e) {
            // Failures are only logged. The caller is not told, and the old file contents may
            // remain.
            plugin.getLogger().severe("[Guild] Speicherfehler für " + guild.getName() + ": " + e.getMessage());
        }
    }

    // ── Alle Gilden laden ─────────────────────────────────────────────────────

    public List<GuildData> loadAllGuilds() {
        List<GuildData> result = new ArrayList<>();
        File[] files = guildsDir.listFiles((d, n) -> n.endsWith(".yml"));
        // listFiles returns null when the folder cannot be read, which yields an empty list.
        if (files == null) return result;

        for (File file : files) {
            // The try sits inside the loop, so one broken file, such as one whose id is missing or
            // malformed and makes UUID.fromString throw, skips only that guild.
            try {
                var guild = loadGuild(file);
                if (guild != null) result.add(guild);
            } catch (Exception e) {
                plugin.getLogger().severe("[Guild] Ladefehler: " + file.getName() + " — " + e.getMessage());
            }
        }
        return result;
    }

    private GuildData loadGuild(File file) {
        var cfg      = YamlConfiguration.loadConfiguration(file);
        UUID guildId = UUID.fromString(cfg.getString("id"));
        String name  = cfg.getString("name", "Unbekannt");
        UUID leader  = UUID.fromString(cfg.getString("leader"));
        // A missing creation time defaults to the moment of loading.
        long createdAt = cfg.getLong("created-at", System.currentTimeMillis());

        var guild = new GuildData(guildId, name, leader, createdAt);
        guild.setLevel(cfg.getInt("level", 0));
        guild.setXp(cfg.getDouble("xp", 0));

        // Mitglieder
        if (cfg.isConfigurationSection("members")) {
            for (String uuidStr : cfg.getConfigurationSection("members").getKeys(false)) {
                UUID uuid = UUID.fromString(uuidStr);
                var  rank = GuildRank.fromString(cfg.getString("members." + uuidStr + ".rank", "MEMBER"));
                guild.addMember(uuid, rank);
            }
        }
        // Leader sicherstellen
        guild.addMember(leader, GuildRank.LEADER);

        // Bank
        guild.getBank().setCoins(cfg.getDouble("bank.coins", 0));
        // Defaults to 2 slots when the file has no value.
        guild.getBank().setPurchasedChestSlots(cfg.getInt("bank.purchased-chest-slots", 2));
        if (cfg.isConfigurationSection("bank.chests")) {
            for (String key : cfg.getConfigurationSection("bank.chests").getKeys(false)) {
                String path     = "bank.chests." + key;
                String worldName = cfg.getString(path + ".world", "world");
                World world     = Bukkit.getWorld(worldName);
                // Chests in worlds that are not loaded are dropped from the bank. Because
                // saveGuild rewrites everything, the next save also removes them from the file.
                if (world == null) continue;
                var loc = new Location(world, cfg.getInt(path + ".x"), cfg.getInt(path + ".y"), cfg.getInt(path + ".z"));
                guild.getBank().addChestLocation(loc);
            }
        }

        // Häuser
        if (cfg.isConfigurationSection("houses")) {
            for (String key : cfg.getConfigurationSection("houses").getKeys(false)) {
                String path     = "houses." + key;
                UUID houseId    = UUID.fromString(cfg.getString(path + ".id"));
                String worldName = cfg.getString(path + ".anchor.world", "world");
                var world       = Bukkit.getWorld(worldName);  // null, solange die Welt nicht geladen ist

                // The house is kept even with a null world, so its stored world name survives the
                // next save.
                var anchor = new Location(world,
                    cfg.getInt(path + ".anchor.x"),
                    cfg.getInt(path + ".anchor.y"),
                    cfg.getInt(path + ".anchor.z"));

                var house = new GuildHouseData(houseId, guildId, anchor, worldName);
                house.setInfoNpcId(cfg.getInt(path + ".npc-id", -1));

                // NPC-Standort
                if (cfg.contains(path + ".npc.world")) {
                    var npcWorld = Bukkit.getWorld(cfg.getString(path + ".npc.world", "world"));
                    // If the NPC world is missing, the location stays unset. The next save then
                    // omits the npc section but still writes npc-id.
                    if (npcWorld != null) {
                        var npcLoc = new Location(npcWorld,
                            cfg.getDouble(path + ".npc.x"),
                            cfg.getDouble(path + ".npc.y"),
                            cfg.getDouble(path + ".npc.z"));
                        house.setInfoNpcLocation(npcLoc);
                    }
                }

                guild.addHouse(house);
                // Anker in HouseManager registrieren
                if (world != null) plugin.houseManager().loadClaimedAnchor(anchor, house);
            }
        }

        return guild;
    }

    // ── Gilde löschen ─────────────────────────────────────────────────────────

    public void deleteGuild(UUID guildId) {
        File file = new File(guildsDir, guildId + ".yml");
        // The return value of delete is ignored, so a failed delete goes unnoticed.
        if (file.exists()) file.delete();
    }

    // ── Anker speichern / laden ───────────────────────────────────────────────

    public void saveAnchor(Location loc) {
        // Each call reads, changes and rewrites the whole anchors file.
        var cfg = loadAnchorsConfig();
        String key = locKey(loc);
        cfg.set(key + ".world", loc.getWorld() != null ? loc.getWorld().getName() : "world");
        cfg.set(key + ".x",     loc.getBlockX());
        cfg.set(key + ".y",     loc.getBlockY());
        cfg.set(key + ".z",     loc.getBlockZ());
        saveAnchorsConfig(cfg);
    }

    public void deleteAnchor(Location loc) {
        var cfg = loadAnchorsConfig();
        // Setting null removes the entry's whole section.
        cfg.set(locKey(loc), null);
        saveAnchorsConfig(cfg);
    }

    public List<Location> loadAllAnchors() {
        List<Location> anchors = new ArrayList<>();
        var cfg = loadAnchorsConfig();

        for (String key : cfg.getKeys(false)) {
            String worldName = cfg.getString(key + ".world", "world");
            var world = Bukkit.getWorld(worldName);
            // Anchors in unloaded worlds are skipped here but stay in the file, because this
            // method never saves.
            if (world == null) continue;
            anchors.add(new Location(world,
                cfg.getInt(key + ".x"),
                cfg.getInt(key + ".y"),
                cfg.getInt(key + ".z")));
        }
        return anchors;
    }

    private YamlConfiguration loadAnchorsConfig() {
        // A missing file yields an empty config, and the first save then creates the file.
        if (!anchorsFile.exists()) return new YamlConfiguration();
        return YamlConfiguration.loadConfiguration(anchorsFile);
    }

    private void saveAnchorsConfig(YamlConfiguration cfg) {
        try { cfg.save(anchorsFile); }
        catch (IOException e) { plugin.getLogger().severe("[Guild] Anker-Speicherfehler: " + e.getMessage()); }
    }

    /**
     * For example, world "world" at block 10, 64, -3 gives "world_10_64_-3", so the same block
     * always maps to the same entry.
     */
    private String locKey(Location loc) {
        return (loc.getWorld() != null ? loc.getWorld().getName() : "world")
            + "_" + loc.getBlockX() + "_" + loc.getBlockY() + "_" + loc.getBlockZ();
    }
}
