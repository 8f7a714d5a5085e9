/*
 * Handles the Bukkit events behind the guild features. Right-clicking a marked NPC opens the guild
 * book GUI. Placing a guild-chest item registers the block as a bank chest, for officers and
 * above, within the purchased slot limit, and breaking a registered chest unregisters it. Placing
 * a guild slab on a free lodestone lets the slab's owner, if they lead a guild, claim a guild
 * house. Chat from a player with an open session is captured and handed to that session's callback
 * on the main thread, and quitting clears the player's pending invites and session.
 */
package de.branotor.progressionguild.listener;

import de.branotor.progressionguild.Main;
import de.branotor.progressionguild.bank.GuildBank;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

public class GuildListener implements Listener {

    private final Main plugin;

    public GuildListener(Main plugin) {
        this.plugin = plugin;
    }

    // ── NPC-Klick (Info-NPC) → Gildenbuch ────────────────────────────────────
    @EventHandler(priority = EventPriority.HIGH)
    public void onNpcClick(PlayerInteractEntityEvent event) {
        // Interact events fire once per hand, so keeping only the main hand stops the book from
        // opening twice for one click.
        if (event.getHand() != EquipmentSlot.HAND) return;

        var player = event.getPlayer();

        // ── Guild-PDC mit konfigurierbarem Key prüfen ─────────────────────────
        // Der Key wird im Format "namespace:key" aus der Konfiguration gelesen
        String[] pdcParts = plugin.config().getNpcGuildPdcKey().split(":");
        // A key without exactly one colon, such as "npc" or "a:b:c", does not split into two
        // parts, so this check is skipped and only the npc_id lookup below runs.
        if (pdcParts.length == 2) {
            org.bukkit.NamespacedKey guildPdcKey =
                new org.bukkit.NamespacedKey(pdcParts[0], pdcParts[1]);
            boolean hasGuildPdc = event.getRightClicked()
                .getPersistentDataContainer()
                .has(guildPdcKey, org.bukkit.persistence.PersistentDataType.BYTE);
            if (hasGuildPdc) {
                // Cancelling stops the normal entity interaction from running alongside the GUI.
                event.setCancelled(true);
                plugin.bookGui().open(player);
                return;
            }
        }

        // ── Info-NPC per npc_id prüfen ────────────────────────────────────────
        // Prüft ob die NPC-ID zu einem bekannten Info-NPC einer Gilde gehört
        org.bukkit.NamespacedKey npcIdKey =
            new org.bukkit.NamespacedKey("progressionnpc", "npc_id");
        // get returns null when the entity has no INTEGER under this key, and that ends the
        // handler at the next check.
        Integer npcId = event.getRightClicked()
            .getPersistentDataContainer()
            .get(npcIdKey, org.bukkit.persistence.PersistentDataType.INTEGER);

        if (npcId == null) return;

        // Scans every house of every guild, and npcId is unboxed for the comparison. For example,
        // npcId 7 matches a house whose info NPC id is 7.
        boolean isInfoNpc = plugin.guildManager().getAllGuilds().stream()
            .anyMatch(g -> g.getHouses().stream()
                .anyMatch(h -> h.getInfoNpcId() == npcId));
        if (isInfoNpc) {
            event.setCancelled(true);
            plugin.bookGui().open(player);
        }
    }

    // ── Gildentruhe platzieren ────────────────────────────────────────────────
    @EventHandler
    public void onChestPlace(BlockPlaceEvent event) {
        var player   = event.getPlayer();
        var item     = event.getItemInHand();

        if (!GuildBank.isGuildChestItem(plugin, item)) return; // Kein Gildentruhen-Item

        // Prüfen ob Spieler in Gilde
        var guildOpt = plugin.guildManager().getGuildByPlayer(player.getUniqueId());
        // Without a guild the placement is undone, so a guild-chest item never becomes a block for
        // a guildless player.
        if (guildOpt.isEmpty()) {
            player.sendMessage(plugin.config().getMsg("not-in-guild"));
            event.setCancelled(true);
            return;
        }

        var guild = guildOpt.get();
        var rank  = guild.getRank(player.getUniqueId());

        // Offizier oder Leiter darf Truhen setzen
        if (rank != null && rank.isAtLeast(de.branotor.progressionguild.guild.GuildRank.OFFICER)) {
            var bank = guild.getBank();
            // Holding the bank's monitor makes the slot check and the add a single step for any
            // other code that locks the same bank. For example, with 2 purchased slots and 2
            // chests, 2 >= 2 holds and the placement is cancelled.
            synchronized (bank) {
                if (bank.getChestCount() >= bank.getPurchasedChestSlots()) {
                    player.sendMessage(plugin.config().getMsg("bank-no-free-slot"));
                    event.setCancelled(true);
                    return;
                }
                var loc = event.getBlockPlaced().getLocation();
                bank.addChestLocation(loc);
                // The whole guild file is rewritten so that the new chest location survives a
                // restart.
                plugin.storage().saveGuild(guild);
            }
            // Reads the counts after the add. For example, the third chest of 4 slots reports
            // count 3 and slots 4.
            player.sendMessage(plugin.config().getMsg("bank-chest-placed")
                .replace("%count%",   String.valueOf(guild.getBank().getChestCount()))
                .replace("%slots%",   String.valueOf(guild.getBank().getPurchasedChestSlots())));
        } else {
            player.sendMessage(plugin.config().getMsg("no-rank-permission"));
            event.setCancelled(true);
        }
    }

    // ── Gildenstein auf Lodestone → Gildenhaus beanspruchen ──────────────────
    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        var player   = event.getPlayer();
        var item     = event.getItemInHand();

        // Every BlockPlaceEvent reaches both place handlers, and each one returns early unless the
        // item is its own kind.
        if (!plugin.houseManager().isGuildSlab(item)) return;

        var placedBlock = event.getBlockPlaced();
        var belowBlock  = placedBlock.getRelative(0, -1, 0);

        // Only a slab set directly on top of a lodestone counts. The lodestone's location is the
        // anchor, and an anchor that is not free lets the slab be placed as a plain block.
        if (belowBlock.getType() != Material.LODESTONE) return;
        if (!plugin.houseManager().isFreeAnchor(belowBlock.getLocation())) return;

        var ownerOpt = plugin.houseManager().getSlabOwner(item);
        // An item with no readable owner is placed as an ordinary block.
        if (ownerOpt.isEmpty()) return;

        // The slab is bound to its owner's UUID, so even a guildmate cannot use it.
        if (!player.getUniqueId().equals(ownerOpt.get())) {
            player.sendMessage("§cDu darfst diesen Gildenstein nicht benutzen.");
            event.setCancelled(true);
            return;
        }

        var guildOpt = plugin.guildManager().getGuildByPlayer(ownerOpt.get());
        if (guildOpt.isEmpty()) {
            player.sendMessage(plugin.config().getMsg("slab-no-guild"));
            event.setCancelled(true);
            return;
        }

        var guild = guildOpt.get();
        if (!guild.isLeader(ownerOpt.get())) {
            player.sendMessage(plugin.config().getMsg("not-leader"));
            event.setCancelled(true);
            return;
        }

        var houseOpt = plugin.houseManager().claimHouse(player, belowBlock.getLocation(), guild);
        // An empty claim result keeps the slab from being placed; claimHouse decides why.
        if (houseOpt.isEmpty()) {
            event.setCancelled(true);
            return;
        }

        player.sendMessage(plugin.config().getMsg("guild-house-created")
            .replace("%guild%", guild.getName()));

        guild.getOnlineMembers().forEach(m ->
            m.sendMessage(plugin.config().getMsg("guild-house-created-broadcast")
                .replace("%guild%",  guild.getName())
                .replace("%player%", player.getName())));
    }

    // ── Gildentruhe abbauen ──────────────────────────────────────────────────
    @EventHandler
    public void onChestBreak(BlockBreakEvent event) {
        // Only CHEST blocks are looked up, so breaking any other block costs no guild scan.
        if (event.getBlock().getType() != Material.CHEST) return;

        var player = event.getPlayer();
        var loc    = event.getBlock().getLocation();

        // Prüfen ob es eine Gildentruhe ist
        var ownerGuild = plugin.guildManager().getAllGuilds().stream()
            .filter(g -> g.getBank().isRegisteredChest(loc))
            .findFirst();

        // The first guild whose bank has this exact location registered owns the chest.
        if (ownerGuild.isEmpty()) return; // Keine Gildentruhe

        var guild = ownerGuild.get();

        // Nur Mitglieder dürfen abbauen
        if (!guild.isMember(player.getUniqueId())) {
            player.sendMessage(plugin.config().getMsg("chest-protected"));
            event.setCancelled(true);
            return;
        }

        // Members below OFFICER are refused as well, and a missing rank counts as too low.
        var rank = guild.getRank(player.getUniqueId());
        if (rank == null || !rank.isAtLeast(de.branotor.progressionguild.guild.GuildRank.OFFICER)) {
            player.sendMessage(plugin.config().getMsg("no-rank-permission"));
            event.setCancelled(true);
            return;
        }

        // Aus der Bank austragen; der Abbau selbst läuft normal weiter
        guild.getBank().removeChestLocation(loc);
        // Persists the removal so that a restart does not bring the chest back into the bank.
        plugin.storage().saveGuild(guild);
    }

    // ── Chat-Session (Freitexteingabe) ────────────────────────────────────────
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        var player  = event.getPlayer();
        // consumeSession removes the session, so each session handles exactly one chat line and
        // later messages go out as normal chat.
        var session = plugin.chatSession().consumeSession(player.getUniqueId());
        if (session == null) return;

        // Cancelling keeps the input, including the cancel word, out of public chat.
        event.setCancelled(true);
        var input = event.getMessage().trim();

        // "abbrechen" in any letter case, after trimming, ends input without calling the callback.
        // The session is already removed at this point.
        if (input.equalsIgnoreCase("abbrechen")) {
            player.sendMessage(plugin.config().getMsg("session-cancelled"));
            return;
        }

        // AsyncPlayerChatEvent normally runs off the main thread, so the callback is scheduled
        // onto the server thread, where Bukkit API calls are allowed.
        Bukkit.getScheduler().runTask(plugin, () -> session.callback().accept(input));
    }

    // ── Auto-Cleanup ──────────────────────────────────────────────────────────
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Clears the player's pending session so that a later rejoin does not capture their first
        // chat line.
        plugin.inviteManager().cleanup(event.getPlayer().getUniqueId());
        plugin.chatSession().cancelSession(event.getPlayer().getUniqueId());
    }
}
