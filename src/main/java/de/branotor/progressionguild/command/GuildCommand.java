/*
 * Handles the /pguild command and its tab completion for players. It routes each subcommand to a
 * handler that checks guild membership and rank through the guild manager, changes the GuildData,
 * persists it with storage().saveGuild and replies with texts from the config. Invitations go
 * through the invite manager: invite records a pending entry for the target, and accept or deny
 * consumes it. The GUI subcommands open a chat session whose typed input is run again as a full
 * /pguild command through performCommand, so it passes the same checks as typed commands. Each
 * handler runs all of its checks before changing anything.
 */
package de.branotor.progressionguild.command;

import de.branotor.progressionapi.economy.EconomyApi;
import de.branotor.progressionapi.economy.EconomyServices;
import de.branotor.progressionguild.Main;
import de.branotor.progressionguild.bank.GuildBank;
import de.branotor.progressionguild.guild.GuildData;
import de.branotor.progressionguild.guild.GuildInviteManager;
import de.branotor.progressionguild.guild.GuildRank;
import de.branotor.progressionguild.session.GuildChatSession;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.jetbrains.annotations.NotNull;

/**
 * Keeps only the plugin reference and looks up managers, config and storage through it on every
 * call. After a reload, later commands therefore read the new config values.
 */
public class GuildCommand implements CommandExecutor, TabCompleter {

    private final Main plugin;

    public GuildCommand(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns true on every path, including errors, so Bukkit never prints the command's
     * registered usage text. Senders that are not players get a fixed reply and nothing else runs.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command cmd,
                              @NotNull String label, @NotNull String[] args) {
        if (!(sender instanceof Player p)) {
            sender.sendMessage("§cNur für Spieler.");
            return true;
        }

        // With no arguments the guild book opens instead of the help text. /pguild and /pguild
        // bank with no argument show the same screen.
        if (args.length == 0) { plugin.bookGui().open(p); return true; }

        // Subcommands match case-insensitively, so "Create" and "CREATE" both reach cmdCreate. Any
        // unknown word shows the help text.
        switch (args[0].toLowerCase()) {
            case "create"   -> cmdCreate(p, args);
            case "invite"   -> cmdInvite(p, args);
            case "accept"   -> cmdAccept(p);
            case "deny"     -> cmdDeny(p);
            case "leave"    -> cmdLeave(p);
            case "disband"  -> cmdDisband(p);
            case "kick"     -> cmdKick(p, args);
            case "transfer" -> cmdTransfer(p, args);
            case "promote"  -> cmdPromote(p, args);
            case "demote"   -> cmdDemote(p, args);
            case "info"     -> cmdInfo(p, args);
            case "bank"     -> cmdBank(p, args);
            case "house"    -> cmdHouse(p, args);
            case "gui"      -> cmdGui(p, args);
            case "admin"    -> cmdAdmin(p, args);
            // Reload is handled inline and needs the same admin permission as the admin
            // subcommands. The return inside the branch leaves onCommand directly, with the same
            // true result.
            case "reload"   -> {
                if (!p.hasPermission("progressionguild.admin")) {
                    p.sendMessage(plugin.config().getMsg("no-permission")); return true;
                }
                plugin.config().reload();
                p.sendMessage(plugin.config().getMsg("reloaded"));
            }
            default -> sendHelp(p);
        }
        return true;
    }

    // ─── Gilde erstellen ──────────────────────────────────────────────────────

    private void cmdCreate(Player p, String[] args) {
        // The membership check comes before the argument check, so a player already in a guild
        // gets "already-in-guild" even with no name given.
        if (plugin.guildManager().isInGuild(p.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("already-in-guild")); return;
        }
        if (args.length < 2) {
            p.sendMessage(plugin.config().getMsg("usage-create")); return;
        }
        String name = args[1];
        // Name length must be 3 to 20 characters inclusive. For example "ab" is rejected and a
        // 20-character name is accepted.
        if (name.length() < 3 || name.length() > 20) {
            p.sendMessage(plugin.config().getMsg("guild-name-invalid")); return;
        }
        // The name is rejected when a guild with that name already exists. createGuild can still
        // return null, which gets its own failure message below.
        if (plugin.guildManager().getGuildByName(name).isPresent()) {
            p.sendMessage(plugin.config().getMsg("guild-name-taken").replace("%name%", name));
            return;
        }
        GuildData guild = plugin.guildManager().createGuild(p, name);
        if (guild == null) {
            p.sendMessage(plugin.config().getMsg("guild-create-failed")); return;
        }
        p.sendMessage(plugin.config().getMsg("guild-created").replace("%name%", name));
        plugin.bookGui().open(p);
    }

    // ─── Einladen ─────────────────────────────────────────────────────────────

    private void cmdInvite(Player p, String[] args) {
        // Inviting needs OFFICER rank or higher. A null rank counts as no permission.
        Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
        if (guildOpt.isEmpty()) {
            p.sendMessage(plugin.config().getMsg("not-in-guild")); return;
        }
        GuildData guild = guildOpt.get();
        GuildRank rank  = guild.getRank(p.getUniqueId());
        if (rank == null || !rank.isAtLeast(GuildRank.OFFICER)) {
            p.sendMessage(plugin.config().getMsg("no-rank-permission")); return;
        }
        // The capacity check uses the current member count. Pending invites are not counted. With
        // a configured maximum of 10 and 10 members, the invite is refused before the target name
        // is even looked up.
        if (guild.getMemberCount() >= plugin.config().getMaxMembers()) {
            p.sendMessage(plugin.config().getMsg("guild-full")); return;
        }
        if (args.length < 2) {
            p.sendMessage(plugin.config().getMsg("usage-invite")); return;
        }
        // Bukkit.getPlayer resolves only online players, so an offline name gives
        // "player-not-found".
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            p.sendMessage(plugin.config().getMsg("player-not-found").replace("%player%", args[1]));
            return;
        }
        if (plugin.guildManager().isInGuild(target.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("target-in-guild").replace("%player%", target.getName()));
            return;
        }

        // The pending invite is recorded before the clickable message goes out, so clicking
        // [Annehmen] always has an entry to accept.
        plugin.inviteManager().invite(p, target, guild.getGuildId());
        p.sendMessage(plugin.config().getMsg("invite-sent").replace("%player%", target.getName()));

        // Klickbare Einladung senden
        sendClickableInvite(target, p.getName(), guild.getName());
    }

    // ─── Annehmen ─────────────────────────────────────────────────────────────

    private void cmdAccept(Player p) {
        // A null result means the player has no pending invite. Otherwise the returned record
        // carries the guild id it was issued for.
        GuildInviteManager.PendingInvite invite =
                plugin.inviteManager().accept(p.getUniqueId());
        if (invite == null) { p.sendMessage(plugin.config().getMsg("no-invite")); return; }
        // The guild is looked up again by id because it may have been disbanded after the invite
        // was sent. addMember returning false is reported as a full guild.
        plugin.guildManager().getGuild(invite.guildId()).ifPresentOrElse(
                guild -> {
                    boolean added = plugin.guildManager().addMember(guild.getGuildId(), p);
                    if (!added) {
                        p.sendMessage(plugin.config().getMsg("guild-full"));
                    }
                },
                () -> p.sendMessage(plugin.config().getMsg("guild-no-longer-exists"))
        );
    }

    private void cmdDeny(Player p) {
        // hasPending is checked first so deny only runs when an invite exists, and the player gets
        // "no-invite" otherwise.
        if (!plugin.inviteManager().hasPending(p.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("no-invite")); return;
        }
        plugin.inviteManager().deny(p.getUniqueId());
        p.sendMessage(plugin.config().getMsg("invite-denied"));
    }

    // ─── Gilde verlassen ──────────────────────────────────────────────────────

    private void cmdLeave(Player p) {
        // A leader cannot leave. The leader has to transfer leadership or disband first.
        // removeMember takes the player and not a guild id.
        if (!plugin.guildManager().isInGuild(p.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("not-in-guild")); return;
        }
        Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
        if (guildOpt.isPresent() && guildOpt.get().isLeader(p.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("leader-cannot-leave")); return;
        }
        plugin.guildManager().removeMember(p);
    }

    // ─── Auflösen ─────────────────────────────────────────────────────────────

    private void cmdDisband(Player p) {
        // Only the leader may disband, and the guild is disbanded by its id.
        Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
        if (guildOpt.isEmpty()) {
            p.sendMessage(plugin.config().getMsg("not-in-guild")); return;
        }
        if (!guildOpt.get().isLeader(p.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("not-leader")); return;
        }
        plugin.guildManager().disbandGuild(guildOpt.get().getGuildId());
    }

    // ─── Kick ─────────────────────────────────────────────────────────────────

    private void cmdKick(Player p, String[] args) {
        // Kicking needs OFFICER rank or higher. The target must be online and in the kicker's own
        // guild, and the leader can never be kicked.
        Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
        if (guildOpt.isEmpty()) {
            p.sendMessage(plugin.config().getMsg("not-in-guild")); return;
        }
        GuildData guild = guildOpt.get();
        GuildRank rank  = guild.getRank(p.getUniqueId());
        if (rank == null || !rank.isAtLeast(GuildRank.OFFICER)) {
            p.sendMessage(plugin.config().getMsg("no-rank-permission")); return;
        }
        if (args.length < 2) {
            p.sendMessage(plugin.config().getMsg("usage-kick")); return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        // A name that is offline and a name that is online but in another guild both give the same
        // "not-in-your-guild" reply.
        if (target == null || !guild.isMember(target.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("not-in-your-guild")
                    .replace("%player%", args[1])); return;
        }
        if (guild.isLeader(target.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("cannot-kick-leader")); return;
        }
        // The member is removed first, and then both players are told.
        plugin.guildManager().removeMember(target);
        target.sendMessage(plugin.config().getMsg("you-were-kicked"));
        p.sendMessage(plugin.config().getMsg("player-kicked").replace("%player%", target.getName()));
    }

    // ─── Transfer ─────────────────────────────────────────────────────────────

    private void cmdTransfer(Player p, String[] args) {
        // Transfer is leader-only, and the new leader must be an online member of the same guild.
        Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
        if (guildOpt.isEmpty()) {
            p.sendMessage(plugin.config().getMsg("not-in-guild")); return;
        }
        if (!guildOpt.get().isLeader(p.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("not-leader")); return;
        }
        if (args.length < 2) {
            p.sendMessage(plugin.config().getMsg("usage-transfer")); return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null || !guildOpt.get().isMember(target.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("not-in-your-guild")
                    .replace("%player%", args[1])); return;
        }
        // The guild is saved right after the leadership change. The announcement then goes to
        // every online member, including the new leader and the old one.
        guildOpt.get().transferLeadership(target.getUniqueId());
        plugin.storage().saveGuild(guildOpt.get());

        // Announcement an alle Online-Mitglieder
        String msg = plugin.config().getMsg("leader-transferred")
                .replace("%player%", target.getName());
        guildOpt.get().getOnlineMembers().forEach(m -> m.sendMessage(msg));
    }

    // ─── Rang ─────────────────────────────────────────────────────────────────

    private void cmdPromote(Player p, String[] args) {
        // Promotion is leader-only and always sets OFFICER, whatever the target's current rank.
        // The guild is saved before the reply goes out.
        Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
        if (guildOpt.isEmpty()) {
            p.sendMessage(plugin.config().getMsg("not-in-guild")); return;
        }
        if (!guildOpt.get().isLeader(p.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("not-leader")); return;
        }
        if (args.length < 2) {
            p.sendMessage(plugin.config().getMsg("usage-promote")); return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null || !guildOpt.get().isMember(target.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("not-in-your-guild")
                    .replace("%player%", args[1])); return;
        }
        guildOpt.get().setRank(target.getUniqueId(), GuildRank.OFFICER);
        plugin.storage().saveGuild(guildOpt.get());
        // The rank label comes from the config, keyed by the enum constant's name string.
        p.sendMessage(plugin.config().getMsg("rank-changed")
                .replace("%player%", target.getName())
                .replace("%rank%", plugin.config().getRankDisplayName("OFFICER")));
    }

    /**
     * Demotion mirrors promotion. It is leader-only and always sets MEMBER, then saves.
     */
    private void cmdDemote(Player p, String[] args) {
        Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
        if (guildOpt.isEmpty()) {
            p.sendMessage(plugin.config().getMsg("not-in-guild")); return;
        }
        if (!guildOpt.get().isLeader(p.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("not-leader")); return;
        }
        if (args.length < 2) {
            p.sendMessage(plugin.config().getMsg("usage-demote")); return;
        }
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null || !guildOpt.get().isMember(target.getUniqueId())) {
            p.sendMessage(plugin.config().getMsg("not-in-your-guild")
                    .replace("%player%", args[1])); return;
        }
        guildOpt.get().setRank(target.getUniqueId(), GuildRank.MEMBER);
        plugin.storage().saveGuild(guildOpt.get());
        p.sendMessage(plugin.config().getMsg("rank-changed")
                .replace("%player%", target.getName())
                .replace("%rank%", plugin.config().getRankDisplayName("MEMBER")));
    }

    // ─── Info ─────────────────────────────────────────────────────────────────

    private void cmdInfo(Player p, String[] args) {
        Optional<GuildData> guildOpt;
        // With a name argument any guild can be looked up by name. Otherwise the player's own
        // guild is shown. Both cases share the "guild-not-found" reply.
        if (args.length >= 2) {
            guildOpt = plugin.guildManager().getGuildByName(args[1]);
        } else {
            guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
        }
        if (guildOpt.isEmpty()) {
            p.sendMessage(plugin.config().getMsg("guild-not-found")); return;
        }
        GuildData guild = guildOpt.get();
        p.sendMessage("§6§l── " + guild.getName() + " ──");
        p.sendMessage("§7Level: §f" + guild.getLevel() + " §7/ §f"
                + plugin.config().getGuildMaxLevel());
        p.sendMessage("§7Mitglieder: §f" + guild.getMemberCount() + "§7/§f"
                + plugin.config().getMaxMembers());
        // The house limit shown is derived from the guild's level by the level manager and is not
        // a stored value.
        p.sendMessage("§7Häuser: §f" + guild.getHouseCount() + "§7/§f"
                + plugin.levelManager().getMaxHousesForLevel(guild.getLevel()));
    }

    // ─── Bank ──────────────────────────────────────────────────────────────────

    private void cmdBank(Player p, String[] args) {
        // /pguild bank allein öffnet das Buch
        if (args.length < 2) { plugin.bookGui().open(p); return; }

        // Every bank subcommand below needs the player to be in a guild. Deposit is open to every
        // rank.
        Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
        if (guildOpt.isEmpty()) {
            p.sendMessage(plugin.config().getMsg("not-in-guild")); return;
        }
        GuildData guild = guildOpt.get();

        // Any other word after "bank" matches no branch and gives no reply.
        switch (args[1].toLowerCase()) {
            case "deposit" -> {
                if (args.length < 3) {
                    p.sendMessage("§7Benutzung: §e/pguild bank deposit <Coins>"); return;
                }
                // The economy service is looked up per call. Without it, neither deposits nor
                // withdrawals can value or mint coins.
                Optional<EconomyApi> ecoDepOpt = EconomyServices.get();
                if (ecoDepOpt.isEmpty()) {
                    p.sendMessage(plugin.config().getMsg("eco-not-available")); return;
                }
                EconomyApi ecoDep = ecoDepOpt.get();
                try {
                    int amount = Integer.parseInt(args[2]);
                    if (amount <= 0) { p.sendMessage("§cBetrag muss größer als 0 sein."); return; }
                    // Coins aus Inventar entfernen
                    int collected = 0;
                    PlayerInventory inv = p.getInventory();
                    // Slots are scanned in order and the loop stops as soon as the requested
                    // amount is covered. Items that are not coins, or coins with no positive
                    // value, are skipped.
                    for (int i = 0; i < inv.getSize() && collected < amount; i++) {
                        ItemStack item = inv.getItem(i);
                        if (item == null || !ecoDep.isCoinItem(item)) continue;
                        int coinValue = ecoDep.getCoinValue(item);
                        if (coinValue <= 0) continue;
                        // Nur so viele Münzen des Stapels wie für den Betrag nötig
                        int pieces = Math.min(item.getAmount(), (amount - collected + coinValue - 1) / coinValue);
                        collected += coinValue * pieces;
                        // A partly used stack is shrunk in place and a fully used one is cleared
                        // from its slot.
                        if (pieces < item.getAmount()) item.setAmount(item.getAmount() - pieces);
                        else inv.setItem(i, null);
                    }
                    // Collected stays 0 only when no coins with a value were found. In that case
                    // no item was touched, and the bank is not changed.
                    if (collected == 0) {
                        p.sendMessage(plugin.config().getMsg("bank-no-coins-in-inventory")); return;
                    }
                    // The bank is credited with the amount actually collected, which may differ
                    // from the requested amount, and the reply shows that amount.
                    guild.getBank().addCoins(collected);
                    plugin.storage().saveGuild(guild);
                    p.sendMessage(plugin.config().getMsg("bank-deposited")
                            .replace("%amount%", String.valueOf(collected)));
                } catch (NumberFormatException e) {
                    p.sendMessage("§cUngültiger Betrag.");
                }
            }
            case "withdraw" -> {
                // Withdrawing needs OFFICER rank or higher.
                GuildRank rank = guild.getRank(p.getUniqueId());
                if (rank == null || !rank.isAtLeast(GuildRank.OFFICER)) {
                    p.sendMessage(plugin.config().getMsg("no-rank-permission")); return;
                }
                if (args.length < 3) {
                    p.sendMessage("§7Benutzung: §e/pguild bank withdraw <Coins>"); return;
                }
                Optional<EconomyApi> ecoWdOpt = EconomyServices.get();
                if (ecoWdOpt.isEmpty()) {
                    p.sendMessage(plugin.config().getMsg("eco-not-available")); return;
                }
                EconomyApi ecoWd = ecoWdOpt.get();
                try {
                    int amount = Integer.parseInt(args[2]);
                    if (amount <= 0) { p.sendMessage("§cBetrag muss größer als 0 sein."); return; }
                    // removeCoins returns false when the balance is too low, and nothing is taken
                    // in that case. On success the coins are debited before the coin item is
                    // minted.
                    if (!guild.getBank().removeCoins(amount)) {
                        p.sendMessage(plugin.config().getMsg("bank-insufficient")); return;
                    }
                    // Coin-Item minten und ins Inventar geben, Überlauf wird gedroppt
                    Optional<ItemStack> coinOpt = ecoWd.mintCoinForDrop(amount);
                    // Minting failure is handled by putting the amount back on the in-memory
                    // balance, so a failed payout leaves the bank as it was.
                    coinOpt.ifPresentOrElse(
                            coinItem -> giveOrDrop(p, coinItem),
                            () -> {
                                // Memory zurückrollen wenn Minting fehlschlägt
                                guild.getBank().addCoins(amount);
                                plugin.getLogger().warning("[Guild] mintCoinForDrop fehlgeschlagen für " + p.getName());
                                p.sendMessage("§cFehler beim Auszahlen. Bitte erneut versuchen.");
                            }
                    );
                    // This return skips the save after a rollback, so only successful withdrawals
                    // are persisted and confirmed.
                    if (coinOpt.isEmpty()) return;
                    plugin.storage().saveGuild(guild);
                    p.sendMessage(plugin.config().getMsg("bank-withdrawn")
                            .replace("%amount%", String.valueOf(amount)));
                } catch (NumberFormatException e) {
                    p.sendMessage("§cUngültiger Betrag.");
                }
            }
            case "buychest" -> {
                // Buying a chest needs OFFICER rank or higher. The slot cap is checked before the
                // cost, so a guild at the cap is never charged.
                GuildRank rank = guild.getRank(p.getUniqueId());
                if (rank == null || !rank.isAtLeast(GuildRank.OFFICER)) {
                    p.sendMessage(plugin.config().getMsg("no-rank-permission")); return;
                }
                // Max Chest Slots prüfen
                if (guild.getBank().getPurchasedChestSlots() >= plugin.config().getMaxChestSlots()) {
                    p.sendMessage(plugin.config().getMsg("bank-max-chests")); return;
                }
                // The cost comes from the config as a double and is debited only if the full
                // amount is available.
                double cost = plugin.config().getChestUpgradeCost();
                if (!guild.getBank().removeCoins(cost)) {
                    p.sendMessage(plugin.config().getMsg("bank-insufficient")); return;
                }
                // The slot count goes up and the guild is saved before the chest item is handed
                // out. The reply shows the new purchased-slot total.
                guild.getBank().addPurchasedChestSlot();
                plugin.storage().saveGuild(guild);
                // Guild-Chest Item geben
                giveOrDrop(p, GuildBank.createChestItem(plugin));
                p.sendMessage(plugin.config().getMsg("bank-chest-bought")
                        .replace("%slots%", String.valueOf(guild.getBank().getPurchasedChestSlots())));
            }
            // The balance is shown with two decimals because the bank works with doubles. Chests
            // show as placed chests against purchased slots.
            case "info", "balance" -> {
                p.sendMessage("§6§l── Gildenkasse: " + guild.getName() + " ──");
                p.sendMessage("§7Coins: §e" + String.format("%.2f", guild.getBank().getCoins()));
                p.sendMessage("§7Truhen: §f" + guild.getBank().getChestCount()
                        + "§7/§f" + guild.getBank().getPurchasedChestSlots());
            }
        }
    }

    // ─── House ────────────────────────────────────────────────────────────────

    private void cmdHouse(Player p, String[] args) {
        // /pguild house with no argument opens the book. Only "getslab" is acted on, and any other
        // word gives no reply.
        if (args.length < 2) { plugin.bookGui().open(p); return; }
        Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
        if (guildOpt.isEmpty()) {
            p.sendMessage(plugin.config().getMsg("not-in-guild")); return;
        }
        GuildData guild = guildOpt.get();
        if (args[1].equalsIgnoreCase("getslab")) {
            // Only the leader may receive a house slab, and only while the guild is below the
            // house limit for its level.
            if (!guild.isLeader(p.getUniqueId())) {
                p.sendMessage(plugin.config().getMsg("not-leader")); return;
            }
            int maxHouses = plugin.levelManager().getMaxHousesForLevel(guild.getLevel());
            if (guild.getHouseCount() >= maxHouses) {
                // A result of -1 means no higher level raises the limit, so the player is told the
                // maximum is reached. Otherwise the reply names the level that unlocks the next
                // house.
                int next = plugin.levelManager().nextHouseUnlockLevel(guild.getLevel());
                if (next == -1) {
                    p.sendMessage(plugin.config().getMsg("guild-max-houses"));
                } else {
                    p.sendMessage(plugin.config().getMsg("guild-house-locked")
                            .replace("%level%", String.valueOf(next)));
                }
                return;
            }
            giveOrDrop(p, plugin.houseManager().createGuildSlab(p.getUniqueId()));
            p.sendMessage(plugin.config().getMsg("guild-slab-received"));
        }
    }

    /** Gibt das Item ins Inventar, was nicht passt, wird beim Spieler gedroppt */
    private void giveOrDrop(Player p, ItemStack item) {
        // addItem returns the items that did not fit, and that map is empty when everything fit.
        // Each leftover stack is dropped at the player's position.
        p.getInventory().addItem(item).values()
                .forEach(leftover -> p.getWorld().dropItem(p.getLocation(), leftover));
    }

    // ─── Admin ────────────────────────────────────────────────────────────────

    private void cmdAdmin(Player p, String[] args) {
        // Every admin subcommand needs the admin permission. A missing or unknown subcommand shows
        // the admin help.
        if (!p.hasPermission("progressionguild.admin")) {
            p.sendMessage(plugin.config().getMsg("no-permission")); return;
        }
        if (args.length < 2) { sendAdminHelp(p); return; }

        switch (args[1].toLowerCase()) {
            case "setanchor" -> {
                // The anchor is the block one below the player's position, so an admin marks a
                // block by standing on it. getLocation returns a fresh Location, so subtract does
                // not move the player.
                Block block = p.getLocation().subtract(0, 1, 0).getBlock();
                plugin.houseManager().addFreeAnchor(block.getLocation());
                p.sendMessage("§aAnker-Block gesetzt bei §e"
                        + block.getX() + ", " + block.getY() + ", " + block.getZ());
            }
            case "removeanchor" -> {
                Block block = p.getLocation().subtract(0, 1, 0).getBlock();
                // removeFreeAnchor reports whether an anchor existed at that block, and the reply
                // depends on it.
                boolean removed = plugin.houseManager().removeFreeAnchor(block.getLocation());
                p.sendMessage(removed ? "§aAnker entfernt." : "§cKein Anker an dieser Position.");
            }
            case "listanchors" -> {
                p.sendMessage("§6Freie Anker (" + plugin.houseManager().getFreeAnchors().size() + "):");
                plugin.houseManager().getFreeAnchors().forEach(loc ->
                        p.sendMessage("§7  " + loc.getBlockX() + ", "
                                + loc.getBlockY() + ", " + loc.getBlockZ()));
            }
            // XP may be fractional. addXp returns whether the guild levelled up, and the level is
            // read after the call so the reply shows the new level.
            case "xp" -> {
                if (args.length < 4) {
                    p.sendMessage("§7Benutzung: §e/pguild admin xp <Gilde> <Menge>"); return;
                }
                Optional<GuildData> guildOpt = plugin.guildManager().getGuildByName(args[2]);
                if (guildOpt.isEmpty()) {
                    p.sendMessage(plugin.config().getMsg("guild-not-found")); return;
                }
                try {
                    double amount = Double.parseDouble(args[3]);
                    boolean levelUp = plugin.levelManager().addXp(guildOpt.get(), amount);
                    p.sendMessage("§a+" + amount + " XP für §e" + guildOpt.get().getName()
                            + " §7(Level: §f" + guildOpt.get().getLevel() + "§7)"
                            + (levelUp ? " §6§lLEVEL UP!" : ""));
                } catch (NumberFormatException e) {
                    p.sendMessage("§cUngültige Zahl.");
                }
            }
            case "setlevel" -> {
                if (args.length < 4) {
                    p.sendMessage("§7Benutzung: §e/pguild admin setlevel <Gilde> <Level>"); return;
                }
                Optional<GuildData> guildOpt = plugin.guildManager().getGuildByName(args[2]);
                if (guildOpt.isEmpty()) {
                    p.sendMessage(plugin.config().getMsg("guild-not-found")); return;
                }
                try {
                    int level = Integer.parseInt(args[3]);
                    // Levels above the configured maximum are clamped. For example, 70 with a
                    // maximum of 50 stores 50. XP is reset to 0 and the guild is saved.
                    guildOpt.get().setLevel(Math.min(level, plugin.config().getGuildMaxLevel()));
                    guildOpt.get().setXp(0.0);
                    plugin.storage().saveGuild(guildOpt.get());
                    p.sendMessage("§aLevel von §e" + guildOpt.get().getName()
                            + " §aauf §f" + guildOpt.get().getLevel() + " §agesetzt.");
                } catch (NumberFormatException e) {
                    p.sendMessage("§cUngültiger Level-Wert.");
                }
            }
            // Admin transfer does not require the admin to be in the guild or to be its leader. It
            // only needs the target to be an online member.
            case "transfer" -> {
                if (args.length < 4) {
                    p.sendMessage("§7Benutzung: §e/pguild admin transfer <Gilde> <Spieler>");
                    return;
                }
                Optional<GuildData> guildOpt = plugin.guildManager().getGuildByName(args[2]);
                if (guildOpt.isEmpty()) {
                    p.sendMessage(plugin.config().getMsg("guild-not-found")); return;
                }
                Player target = Bukkit.getPlayer(args[3]);
                if (target == null || !guildOpt.get().isMember(target.getUniqueId())) {
                    p.sendMessage("§cSpieler nicht in der Gilde."); return;
                }
                guildOpt.get().transferLeadership(target.getUniqueId());
                plugin.storage().saveGuild(guildOpt.get());
                p.sendMessage("§aFührung übergeben an §e" + target.getName());
            }
            case "disband" -> {
                if (args.length < 3) {
                    p.sendMessage("§7Benutzung: §e/pguild admin disband <Gilde>"); return;
                }
                Optional<GuildData> guildOpt = plugin.guildManager().getGuildByName(args[2]);
                if (guildOpt.isEmpty()) {
                    p.sendMessage(plugin.config().getMsg("guild-not-found")); return;
                }
                // The name is read before disbanding so the reply can still name the guild
                // afterwards.
                String name = guildOpt.get().getName();
                plugin.guildManager().disbandGuild(guildOpt.get().getGuildId());
                p.sendMessage("§aGilde §e" + name + " §aaufgelöst.");
            }
            default -> sendAdminHelp(p);
        }
    }

    // ─── Klickbare Einladung ──────────────────────────────────────────────────

    private void sendClickableInvite(Player target, String inviterName, String guildName) {
        // The header line uses legacy § colour codes. The buttons below are Adventure components.
        target.sendMessage("§6§l[Gilden-Einladung] §r§e" + inviterName
                + " §7lädt dich in §e" + guildName + " §7ein!");

        // Klickbares Annehmen / Ablehnen
        net.kyori.adventure.text.TextComponent accept =
                net.kyori.adventure.text.Component.text("[Annehmen]",
                        net.kyori.adventure.text.format.NamedTextColor.GREEN)
                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/pguild accept"))
                        .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                                net.kyori.adventure.text.Component.text("Einladung annehmen")));

        // Each button runs its /pguild command as the clicking player, so accept and deny go
        // through the normal handlers and their checks.
        net.kyori.adventure.text.TextComponent deny =
                net.kyori.adventure.text.Component.text(" [Ablehnen]",
                        net.kyori.adventure.text.format.NamedTextColor.RED)
                        .clickEvent(net.kyori.adventure.text.event.ClickEvent.runCommand("/pguild deny"))
                        .hoverEvent(net.kyori.adventure.text.event.HoverEvent.showText(
                                net.kyori.adventure.text.Component.text("Einladung ablehnen")));

        // Beide zusammen in einer Zeile
        target.sendMessage(accept.append(deny));

    }

    // ─── GUI Chat-Logik  ──────────────────────────

    private void cmdGui(Player p, String[] args) {
        // GUI actions without a second argument return silently, and unknown actions also give no
        // reply.
        if (args.length < 2) return;
        switch (args[1].toLowerCase()) {

            case "invite" -> {
                // The rank check is repeated here so only officers see the prompt. The session
                // then forwards the typed name to /pguild invite, which checks everything again.
                Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
                if (guildOpt.isEmpty()) { p.sendMessage(plugin.config().getMsg("not-in-guild")); return; }
                GuildRank rank = guildOpt.get().getRank(p.getUniqueId());
                if (rank == null || !rank.isAtLeast(GuildRank.OFFICER)) {
                    p.sendMessage(plugin.config().getMsg("no-rank-permission")); return;
                }
                p.sendMessage(plugin.config().getMsg("session-invite-prompt"));
                plugin.chatSession().openSession(p.getUniqueId(), GuildChatSession.Type.INVITE,
                        input -> p.performCommand("pguild invite " + input));
            }

            case "kick" -> {
                // Same pattern as invite. The typed name becomes /pguild kick <input>, so the full
                // kick checks run against it.
                Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
                if (guildOpt.isEmpty()) { p.sendMessage(plugin.config().getMsg("not-in-guild")); return; }
                GuildRank rank = guildOpt.get().getRank(p.getUniqueId());
                if (rank == null || !rank.isAtLeast(GuildRank.OFFICER)) {
                    p.sendMessage(plugin.config().getMsg("no-rank-permission")); return;
                }
                p.sendMessage(plugin.config().getMsg("session-kick-prompt"));
                plugin.chatSession().openSession(p.getUniqueId(), GuildChatSession.Type.KICK,
                        input -> p.performCommand("pguild kick " + input));
            }

            // ── Bank: Einzahlen — alle Coins aus dem Inventar ─────────────────
            case "deposit" -> {
                // Unlike /pguild bank deposit, this takes every coin stack in the inventory and
                // has no amount limit.
                Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
                if (guildOpt.isEmpty()) { p.sendMessage(plugin.config().getMsg("not-in-guild")); return; }

                Optional<EconomyApi> ecoOpt = EconomyServices.get();
                if (ecoOpt.isEmpty()) { p.sendMessage(plugin.config().getMsg("eco-not-available")); return; }
                EconomyApi eco = ecoOpt.get();

                GuildBank bank = guildOpt.get().getBank();
                int totalDeposited = 0;
                PlayerInventory inv = p.getInventory();
                for (int i = 0; i < inv.getSize(); i++) {
                    ItemStack item = inv.getItem(i);
                    if (item == null || !eco.isCoinItem(item)) continue;
                    // Each stack's value is the coin value times the stack size, so 3 coins worth
                    // 10 each give 30. Stacks with no positive value are left in the inventory.
                    int value = eco.getCoinValue(item) * item.getAmount();
                    if (value <= 0) continue;
                    // Each stack is credited and cleared one at a time. The guild is saved once
                    // after the loop, and only if something was deposited.
                    bank.addCoins(value);
                    totalDeposited += value;
                    inv.setItem(i, null);
                }
                if (totalDeposited == 0) {
                    p.sendMessage(plugin.config().getMsg("bank-no-coins-in-inventory")); return;
                }
                plugin.storage().saveGuild(guildOpt.get());
                p.sendMessage(plugin.config().getMsg("bank-deposited")
                        .replace("%amount%", String.valueOf(totalDeposited))
                        .replace("%balance%", String.format("%.2f", bank.getCoins())));
                // The book is reopened one tick later, after this command has finished, so the
                // player sees the updated balance.
                Bukkit.getScheduler().runTaskLater(plugin, () -> plugin.bookGui().open(p), 1L);
            }

            case "withdraw" -> {
                Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(p.getUniqueId());
                if (guildOpt.isEmpty()) { p.sendMessage(plugin.config().getMsg("not-in-guild")); return; }
                GuildRank rank = guildOpt.get().getRank(p.getUniqueId());
                if (rank == null || !rank.isAtLeast(GuildRank.OFFICER)) {
                    p.sendMessage(plugin.config().getMsg("no-rank-permission")); return;
                }
                // The prompt shows the balance rounded to whole coins. The typed input is
                // forwarded to /pguild bank withdraw, which parses it and checks the rank and
                // balance again.
                double balance = guildOpt.get().getBank().getCoins();
                p.sendMessage(plugin.config().getMsg("session-withdraw-prompt")
                        .replace("%balance%", String.format("%.0f", balance)));
                plugin.chatSession().openSession(p.getUniqueId(), GuildChatSession.Type.WITHDRAW,
                        input -> p.performCommand("pguild bank withdraw " + input));
            }
        }
    }

    // ─── Help ─────────────────────────────────────────────────────────────────

    private void sendHelp(Player p) {
        // Only player-facing subcommands are listed. The admin and reload commands do not appear.
        p.sendMessage("§6§l── /pguild Befehle ──");
        p.sendMessage("§e/pguild §7- Gilden-Menü");
        p.sendMessage("§e/pguild create <Name> §7- Gilde gründen");
        p.sendMessage("§e/pguild invite <Spieler> §7- Einladen");
        p.sendMessage("§e/pguild accept/deny §7- Einladung");
        p.sendMessage("§e/pguild leave §7- Verlassen");
        p.sendMessage("§e/pguild kick/promote/demote §7- Mitglieder");
        p.sendMessage("§e/pguild transfer §7- Führung abgeben");
        p.sendMessage("§e/pguild bank §7- Kasse");
        p.sendMessage("§e/pguild info [Gilde] §7- Info");
        p.sendMessage("§e/pguild house §7- Häuser");
    }

    private void sendAdminHelp(Player p) {
        p.sendMessage("§6§l── /pguild admin Befehle ──");
        p.sendMessage("§e/pguild admin setanchor §7- Block unter dir als Anker setzen");
        p.sendMessage("§e/pguild admin removeanchor §7- Anker entfernen");
        p.sendMessage("§e/pguild admin listanchors §7- Alle Anker anzeigen");
        p.sendMessage("§e/pguild admin xp <Gilde> <Menge> §7- XP geben");
        p.sendMessage("§e/pguild admin setlevel <Gilde> <Level> §7- Level setzen");
        p.sendMessage("§e/pguild admin transfer <Gilde> <Spieler> §7- Führung übertragen");
        p.sendMessage("§e/pguild admin disband <Gilde> §7- Gilde auflösen");
    }

    // ─── Tab Complete ─────────────────────────────────────────────────────────

    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command cmd,
                                       @NotNull String label, @NotNull String[] args) {
        // The first argument always gets the full subcommand list, with no filtering by what has
        // been typed.
        if (args.length == 1) {
            return Arrays.asList("create", "invite", "accept", "deny", "leave",
                    "disband", "kick", "transfer", "promote", "demote", "info", "bank", "house",
                    "admin", "reload");
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase()) {
                // Player-name suggestions list online players whose names start with the typed
                // text, ignoring case.
                case "invite", "kick", "transfer", "promote", "demote" ->
                        Bukkit.getOnlinePlayers().stream()
                                .map(Player::getName)
                                .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                                .toList();
                // "info" completes guild names by case-insensitive prefix, matching the name
                // lookup used in cmdInfo.
                case "info" -> plugin.guildManager().getAllGuilds().stream()
                        .map(GuildData::getName)
                        .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                        .toList();
                // The bank and admin word lists are returned unfiltered, whatever has been typed
                // so far.
                case "bank" -> Arrays.asList("deposit", "withdraw", "buychest", "balance");
                case "house" -> List.of("getslab");
                case "admin" -> Arrays.asList("setanchor", "removeanchor", "listanchors",
                        "xp", "setlevel", "transfer", "disband");
                default -> List.of();
            };
        }
        // The third argument completes guild names only for the four admin subcommands whose next
        // argument is a guild.
        if (args.length == 3 && args[0].equalsIgnoreCase("admin")) {
            if (args[1].equalsIgnoreCase("xp") || args[1].equalsIgnoreCase("setlevel")
                    || args[1].equalsIgnoreCase("transfer") || args[1].equalsIgnoreCase("disband")) {
                return plugin.guildManager().getAllGuilds().stream()
                        .map(GuildData::getName)
                        .filter(n -> n.toLowerCase().startsWith(args[2].toLowerCase()))
                        .toList();
            }
        }
        // Anything not covered above gets no suggestions.
        return List.of();
    }
}
