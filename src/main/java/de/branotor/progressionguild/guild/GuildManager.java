/*
 * Keeps every loaded guild in memory, keyed by guild UUID, plus a reverse index from player UUID
 * to guild UUID that answers membership lookups without scanning member lists. loadAll rebuilds
 * both maps from storage. Create, add and remove update the maps first and then save the guild;
 * disband deletes it instead. Disbanding also splits the bank's coins among online members through
 * the economy service, drops the contents of the bank chests and removes them, and releases each
 * house through the house manager. Callers get read-only views of both maps.
 */
package de.branotor.progressionguild.guild;

import de.branotor.progressionapi.economy.EconomyApi;
import de.branotor.progressionapi.economy.EconomyServices;
import de.branotor.progressionguild.Main;
import de.branotor.progressionguild.house.GuildHouseData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Zentrale Verwaltung aller Gilden.
 */
public class GuildManager {

    private final Main plugin;
    private final Map<UUID, GuildData> guilds      = new HashMap<>();  // guildUUID → GuildData
    /**
     * Kept in step with the members of each guild: every add, remove, create and disband path
     * updates this index together with the guild.
     */
    private final Map<UUID, UUID>      playerGuild = new HashMap<>();  // playerUUID → guildUUID

    public GuildManager(Main plugin) {
        this.plugin = plugin;
    }

    // ─── Laden ───────────────────────────────────────────────────────────────

    public void loadAll() {
        // Both maps are cleared first, so a reload drops guilds that storage no longer returns.
        guilds.clear();
        playerGuild.clear();

        for (GuildData guild : plugin.storage().loadAllGuilds()) {
            guilds.put(guild.getGuildId(), guild);
            // If storage lists a player in two guilds, the guild loaded later overwrites that
            // player's index entry.
            guild.getMembers().keySet().forEach(uuid -> playerGuild.put(uuid, guild.getGuildId()));
        }
        plugin.getLogger().info("[Guild] " + guilds.size() + " Gilden geladen.");
    }

    // ─── Erstellen / Auflösen ─────────────────────────────────────────────────

    public GuildData createGuild(Player founder, String name) {
        // Returns null, not an exception, when the founder already belongs to a guild or the name
        // is taken; the name check ignores case.
        if (playerGuild.containsKey(founder.getUniqueId())) return null;
        if (getGuildByName(name).isPresent()) return null;

        GuildData guild = new GuildData(UUID.randomUUID(), name, founder.getUniqueId());
        guild.getBank().setPurchasedChestSlots(2); // Startbank: 2 Chest-Slots

        guilds.put(guild.getGuildId(), guild);
        playerGuild.put(founder.getUniqueId(), guild.getGuildId());
        plugin.storage().saveGuild(guild);

        plugin.getLogger().info("[Guild] Erstellt: " + name + " von " + founder.getName());
        return guild;
    }

    /**
     * Löst eine Gilde auf:
     * - Berechnet anteilige Auszahlung und gibt sie als Coins an Online-Mitglieder
     * - Entfernt alle Bank-Chests (Items droppen, Blöcke entfernen)
     * - Gibt alle Gildenhaus-Anker frei
     * - Löscht Gilde aus der Datenbank
     */
    public void disbandGuild(UUID guildId) {
        // Removing from the map first means a second disband call for the same id returns here,
        // without repeating payouts or deletes.
        GuildData guild = guilds.remove(guildId);
        if (guild == null) return;

        // The index entries go before the payout, and the online list taken here is reused for the
        // closing message at the end.
        guild.getMembers().keySet().forEach(playerGuild::remove);
        List<Player> online = guild.getOnlineMembers();

        // ── Gildenbank-Anteile auszahlen ────────────────────────────────────
        double coins   = guild.getBank().getCoins();
        // total counts every member, online or not.
        int    total   = guild.getMemberCount();

        if (total > 0 && coins > 0) {
            // Example: 1000 coins and 3 members give floor(333.33) = 333 per member. The leftover
            // coin, and the shares of members who are offline, are not paid to anyone.
            int sharePerMember = (int) Math.floor(coins / total);

            Optional<EconomyApi> ecoOpt = EconomyServices.get();

            guild.getMembers().keySet().forEach(memberUuid -> {
                Player p = Bukkit.getPlayer(memberUuid);
                if (p == null) return;

                // flatMap gives an empty result both when no economy service is registered and
                // when minting fails, so both cases reach the fallback branch.
                ecoOpt.flatMap(eco -> eco.mintCoinForDrop(sharePerMember)).ifPresentOrElse(
                    coinItem -> {
                        // Coins ins Inventar geben (Rest droppen)
                        HashMap<Integer, ItemStack> overflow = p.getInventory().addItem(coinItem);
                        // addItem returns what did not fit; that part is dropped at the player's
                        // feet, so the whole share still reaches the world.
                        overflow.values().forEach(leftover ->
                            p.getWorld().dropItemNaturally(p.getLocation(), leftover));
                        p.sendMessage(plugin.config().getMsg("guild-disbanded-share")
                                      .replace("%coins%", String.valueOf(sharePerMember)));
                    },
                    () -> {
                        plugin.getLogger().warning("[Guild] Anteil von " + sharePerMember + " Coins für " + p.getName() + " nicht ausgezahlt");
                        // Ohne Münze stimmt die Anteil-Meldung nur, wenn der Anteil 0 ist
                        p.sendMessage(sharePerMember > 0 ? plugin.config().getMsg("eco-not-available")
                                      : plugin.config().getMsg("guild-disbanded-share").replace("%coins%", "0"));
                    }
                );
            });
        }

        // ── Bank-Chests entfernen ───────────────────────────────────────────
        guild.getBank().getChestLocations().forEach(loc -> {
            // Locations without a world are skipped.
            if (loc.getWorld() == null) return;
            Block block = loc.getBlock();
            // If the block is no longer a chest, nothing is dropped and the block is left as it
            // is.
            if (block.getType() != Material.CHEST) return;

            // getBlockInventory covers only this block's half of a double chest, so each stored
            // location empties its own half.
            Inventory inv = ((Chest) block.getState()).getBlockInventory();
            for (ItemStack item : inv.getContents()) {
                if (item != null && item.getType() != Material.AIR) {
                    loc.getWorld().dropItemNaturally(loc, item);
                }
            }
            inv.clear();
            block.setType(Material.AIR);
        });

        // ── Gildenhaus-Anker freigeben ──────────────────────────────────────
        for (GuildHouseData house : guild.getHouses()) {
            // Each house's anchor goes back to the free set, and its info NPC is removed.
            plugin.houseManager().releaseHouse(house);
        }

        // ── DB ──────────────────────────────────────────────────────────────
        plugin.storage().deleteGuild(guildId);

        // Benachrichtigung
        String msg = plugin.config().getMsg("guild-disbanded").replace("%guild%", guild.getName());
        online.forEach(p -> p.sendMessage(msg));

        plugin.getLogger().info("[Guild] Aufgelöst: " + guild.getName());
    }

    // ─── Mitgliederverwaltung ────────────────────────────────────────────────

    public boolean addMember(UUID guildId, Player player) {
        // Refused when the guild is unknown, the player is already in any guild, or the guild is
        // full. Example: with a limit of 10 and 10 members, the join fails.
        GuildData guild = guilds.get(guildId);
        if (guild == null) return false;
        if (playerGuild.containsKey(player.getUniqueId())) return false;
        if (guild.getMemberCount() >= plugin.config().getMaxMembers()) return false;

        guild.addMember(player.getUniqueId(), GuildRank.MEMBER);
        playerGuild.put(player.getUniqueId(), guildId);
        plugin.storage().saveGuild(guild);

        String msg = plugin.config().getMsg("guild-member-joined")
            .replace("%player%", player.getName())
            .replace("%guild%", guild.getName());
        guild.getOnlineMembers().forEach(p -> p.sendMessage(msg));

        return true;
    }

    public void removeMember(Player player) {
        // Removing the index entry first decides membership: a player who is not in the index
        // returns here, and the entry is gone even if the guild is missing.
        UUID guildId = playerGuild.remove(player.getUniqueId());
        if (guildId == null) return;

        GuildData guild = guilds.get(guildId);
        if (guild == null) return;

        guild.removeMember(player.getUniqueId());
        plugin.storage().saveGuild(guild);

        String msg = plugin.config().getMsg("guild-member-left")
            .replace("%player%", player.getName());
        guild.getOnlineMembers().forEach(p -> p.sendMessage(msg));
        player.sendMessage(plugin.config().getMsg("you-left-guild")
            .replace("%guild%", guild.getName()));
    }

    // ─── Abfragen ────────────────────────────────────────────────────────────

    public Optional<GuildData> getGuild(UUID guildId) {
        return Optional.ofNullable(guilds.get(guildId));
    }

    public Optional<GuildData> getGuildByPlayer(UUID playerUuid) {
        UUID guildId = playerGuild.get(playerUuid);
        if (guildId == null) return Optional.empty();
        // ofNullable covers an index entry that points to a guild no longer in the map.
        return Optional.ofNullable(guilds.get(guildId));
    }

    public Optional<GuildData> getGuildByName(String name) {
        // A linear scan with a case-insensitive match; the first hit wins.
        return guilds.values().stream()
            .filter(g -> g.getName().equalsIgnoreCase(name))
            .findFirst();
    }

    public boolean isInGuild(UUID playerUuid) {
        return playerGuild.containsKey(playerUuid);
    }

    public Collection<GuildData> getAllGuilds() {
        // These are read-only views, so callers see later changes but cannot add or remove
        // entries.
        return Collections.unmodifiableCollection(guilds.values());
    }

    public Map<UUID, UUID> getPlayerGuildIndex() {
        return Collections.unmodifiableMap(playerGuild);
    }
}
