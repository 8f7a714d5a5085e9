/*
 * Manages guild house plots through a set of free anchor locations and a map from claimed anchor
 * locations to their house data. Both are keyed by locations cut down to block coordinates, so any
 * position inside a block matches. claimHouse moves an anchor from free to claimed after checking
 * the guild's level limit, and releaseHouse moves it back. Each move is mirrored in storage and in
 * an info NPC that is spawned or removed through the optional NPC service. Guild slab items are
 * also created and read here, marked in their persistent data with a flag and the owner's UUID.
 */
package de.branotor.progressionguild.house;

import de.branotor.progressionapi.npc.NpcServices;
import de.branotor.progressionguild.Main;
import de.branotor.progressionguild.guild.GuildData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Verwaltet Gildenhaus-Anker (freie Plots), Gildensteine und gekaufte Gildenhäuser.
 *
 * Gildensteine sind mit {@link PersistentDataType} markiert:
 *  Key "guild_slab"       → BYTE (1)
 *  Key "guild_slab_owner" → STRING (UUID des Spielers der den Stein besitzt)
 */
public class GuildHouseManager {

    private final Main plugin;

    // Freie Anker-Block-Locations (noch nicht gekauft)
    private final Set<Location> freeAnchors    = new HashSet<>();
    // Anker-Location → GuildHouseData (gekauft)
    private final Map<Location, GuildHouseData> claimedAnchors = new HashMap<>();

    // NamespacedKeys für PersistentDataContainer
    public final NamespacedKey KEY_ANCHOR;
    public final NamespacedKey KEY_GUILD_SLAB;
    public final NamespacedKey KEY_GUILD_SLAB_OWNER;

    public GuildHouseManager(Main plugin) {
        this.plugin  = plugin;
        // Each key is namespaced by the plugin, so an equal name used by another plugin does not
        // collide with it.
        KEY_ANCHOR        = new NamespacedKey(plugin, "guild_anchor");
        KEY_GUILD_SLAB    = new NamespacedKey(plugin, "guild_slab");
        KEY_GUILD_SLAB_OWNER = new NamespacedKey(plugin, "guild_slab_owner");
    }

    // ─── Freie Anker ─────────────────────────────────────────────────────────

    public void addFreeAnchor(Location loc) {
        // Memory holds the normalized location, while storage receives the location as passed.
        // Adding the same block twice leaves one entry, since normalized locations compare equal.
        freeAnchors.add(normalizeLocation(loc));
        plugin.storage().saveAnchor(loc);
    }

    public boolean removeFreeAnchor(Location loc) {
        boolean removed = freeAnchors.remove(normalizeLocation(loc));
        // Storage is only touched when the anchor was actually present in memory.
        if (removed) plugin.storage().deleteAnchor(loc);
        return removed;
    }

    public boolean isFreeAnchor(Location loc) {
        return freeAnchors.contains(normalizeLocation(loc));
    }

    public boolean isClaimedAnchor(Location loc) {
        return claimedAnchors.containsKey(normalizeLocation(loc));
    }

    public Set<Location> getFreeAnchors() {
        return Collections.unmodifiableSet(freeAnchors);
    }

    // ─── Gildensteine ─────────────────────────────────────────────────────────

    /**
     * Erstellt ein neues Gildenstein-Item für den Besitzer.
     */
    public ItemStack createGuildSlab(UUID ownerUuid) {
        ItemStack slab = new ItemStack(Material.STONE_SLAB);
        ItemMeta meta = slab.getItemMeta();
        // Custom display names render in italics by default, so italic is switched off explicitly.
        meta.displayName(
            Component.text("§6Gildenstein").decoration(TextDecoration.ITALIC, false));
        meta.lore(List.of(
            Component.text("§7Lege diesen Stein auf"),
            Component.text("§7einen Gilden-Anker-Block"),
            Component.text("§7um ein Gildenhaus zu erstellen.")
        ));
        // isGuildSlab checks only that this flag is present; its value is never read.
        meta.getPersistentDataContainer().set(KEY_GUILD_SLAB, PersistentDataType.BYTE, (byte) 1);
        meta.getPersistentDataContainer().set(KEY_GUILD_SLAB_OWNER, PersistentDataType.STRING,
                                               ownerUuid.toString());
        slab.setItemMeta(meta);
        return slab;
    }

    public boolean isGuildSlab(ItemStack item) {
        // An item without meta, or with meta but no flag, is not treated as a guild slab.
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer()
                   .has(KEY_GUILD_SLAB, PersistentDataType.BYTE);
    }

    public Optional<UUID> getSlabOwner(ItemStack item) {
        if (!isGuildSlab(item)) return Optional.empty();
        String raw = item.getItemMeta().getPersistentDataContainer()
                         .get(KEY_GUILD_SLAB_OWNER, PersistentDataType.STRING);
        // A missing or malformed owner string yields empty rather than an exception.
        if (raw == null) return Optional.empty();
        try { return Optional.of(UUID.fromString(raw)); }
        catch (Exception e) { return Optional.empty(); }
    }

    // ─── Gildenhaus beanspruchen ──────────────────────────────────────────────

    /**
     * Bindet eine Gilde an einen freien Anker.
     * Prüft das Level-Limit der Gilde.
     *
     * @return das neu erstellte GuildHouseData, oder leer bei Fehler
     */
    public Optional<GuildHouseData> claimHouse(Player player, Location anchorLoc, GuildData guild) {
        // Both lookups use the normalized key, so claiming from any point inside the anchor block
        // works.
        Location norm = normalizeLocation(anchorLoc);
        if (!freeAnchors.contains(norm)) return Optional.empty();
        if (claimedAnchors.containsKey(norm)) return Optional.empty();

        int maxHouses = plugin.levelManager().getMaxHousesForLevel(guild.getLevel());
        // Example: with house gates at levels 5 and 10, a level-7 guild may hold 1 house; if it
        // already has one, it is refused, and the message names level 10.
        if (guild.getHouseCount() >= maxHouses) {
            int nextLevel = plugin.levelManager().nextHouseUnlockLevel(guild.getLevel());
            player.sendMessage(plugin.config().getMsg("guild-house-locked")
                .replace("%level%", String.valueOf(nextLevel)));
            return Optional.empty();
        }

        // The house stores its own copy of the raw location, while the maps use the normalized
        // key. The free-anchor record is deleted from storage because the claim is now saved with
        // the guild.
        GuildHouseData house = new GuildHouseData(guild.getGuildId(), anchorLoc);
        freeAnchors.remove(norm);
        claimedAnchors.put(norm, house);
        guild.addHouse(house);
        plugin.storage().saveGuild(guild);
        plugin.storage().deleteAnchor(anchorLoc);

        // Info-NPC spawnen
        spawnInfoNpc(house, guild);

        return Optional.of(house);
    }

    /**
     * Gibt ein Gildenhaus frei und legt den Anker-Block wieder frei.
     * Entfernt den Info-NPC wenn vorhanden.
     */
    public void releaseHouse(GuildHouseData house) {
        // This normalized key matches the one claimHouse stored, so the claimed entry is found
        // again.
        Location norm = normalizeLocation(house.getAnchorLocation());
        claimedAnchors.remove(norm);
        // Ein Anker in einer nicht geladenen Welt würde sonst als Anker in "world" gespeichert
        if (norm.getWorld() != null) {
            freeAnchors.add(norm);
            plugin.storage().saveAnchor(house.getAnchorLocation());
        }

        // Ids at or below zero, including the -1 default, mean that no NPC was recorded.
        if (house.getInfoNpcId() > 0) {
            removeInfoNpc(house);
        }
    }

    // ─── Info-NPC (ProgressionNPCWork via NpcApi) ────────────────────────────

    private void spawnInfoNpc(GuildHouseData house, GuildData guild) {
        // The spawn point is the centre of the block above the anchor: x and z get +0.5 and y gets
        // +1. Cloning again leaves the copy the house returned untouched.
        Location spawnLoc = house.getAnchorLocation().clone().add(0.5, 1, 0.5);
        // Without a world, no NPC is spawned and nothing is logged.
        if (spawnLoc.getWorld() == null) return;

        String npcName = "§6[Gildeninfo] §e" + guild.getName();

        NpcServices.get().ifPresentOrElse(npcApi -> {
            npcApi.createNpc(npcName, spawnLoc).ifPresentOrElse(
                npcId -> {
                    // claimHouse saved the guild before the NPC existed, so it is saved again
                    // below once the id and location are set.
                    house.setInfoNpcId(npcId);
                    house.setInfoNpcLocation(spawnLoc);

                    // Entity per PDC als Info-NPC markieren
                    npcApi.getEntityByNpcId(npcId).ifPresent(entity -> {
                        // The entity is tagged with an info_npc flag; this key is made here and is
                        // not among the public keys.
                        NamespacedKey guildInfoKey = new NamespacedKey(plugin, "info_npc");
                        entity.getPersistentDataContainer().set(
                            guildInfoKey, PersistentDataType.BYTE, (byte) 1);
                    });

                    plugin.storage().saveGuild(guild);
                    plugin.getLogger().info("[Guild] Info-NPC #" + npcId
                        + " für Haus von '" + guild.getName() + "' erstellt.");
                },
                () -> {
                    plugin.getLogger().warning("[Guild] NpcApi.createNpc() schlug fehl für "
                        + guild.getName());
                }
            );
        }, () -> {
            // Without the NPC service the house stays claimed, with its NPC id left at -1.
            plugin.getLogger().warning("[Guild] ProgressionNPCWork nicht aktiv — "
                + "Info-NPC für '" + guild.getName()
                + "' wird nicht gespawnt. Lade ProgressionNPCWork damit der NPC erscheint.");
        });
    }

    private void removeInfoNpc(GuildHouseData house) {
        int npcId = house.getInfoNpcId();
        // Repeats the guard from releaseHouse, so this method also works when it is called on its
        // own.
        if (npcId <= 0) return;

        NpcServices.get().ifPresentOrElse(npcApi -> {
            boolean removed = npcApi.removeNpc(npcId);
            if (removed) {
                plugin.getLogger().info("[Guild] Info-NPC #" + npcId + " entfernt.");
            }
        }, () -> {
            plugin.getLogger().warning("[Guild] Kann Info-NPC #" + npcId
                + " nicht entfernen — ProgressionNPCWork nicht aktiv.");
        });
    }

    // ─── Lade-Helfer ─────────────────────────────────────────────────────────

    public void loadAnchors(Collection<Location> anchors) {
        // Clearing first makes a reload replace the free set. Claimed anchors and storage are not
        // touched.
        freeAnchors.clear();
        freeAnchors.addAll(anchors.stream().map(this::normalizeLocation).toList());
    }

    public void loadClaimedAnchor(Location loc, GuildHouseData house) {
        // Only fills memory: nothing is written, and the location is not removed from the free
        // set.
        claimedAnchors.put(normalizeLocation(loc), house);
    }

    // ─── Utility ─────────────────────────────────────────────────────────────

    private Location normalizeLocation(Location loc) {
        // Example: x 10.7, y 64.2, z -3.5 become 10, 64, -4, and yaw and pitch become 0, so every
        // point in the block gives an equal key.
        return new Location(loc.getWorld(), loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
    }
}
