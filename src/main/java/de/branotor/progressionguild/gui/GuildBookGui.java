/*
 * Builds a written book showing a player's guild state and opens it for them, with clickable text
 * that runs or prefills "/pguild" subcommands. A player without a guild gets two pages, overview
 * and actions, both offering creation; a member gets five: overview, actions, members, bank and
 * houses. Each page is one Adventure component assembled by chained appends, and the buttons shown
 * depend on the viewer's rank and whether they lead the guild. Values are read from the guild
 * manager, level manager and config when open is called, so the book is a snapshot of that moment.
 */
package de.branotor.progressionguild.gui;

import de.branotor.progressionguild.Main;
import de.branotor.progressionguild.guild.GuildData;
import de.branotor.progressionguild.guild.GuildRank;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

public class GuildBookGui {

    private final Main plugin;

    public GuildBookGui(Main plugin) { this.plugin = plugin; }

    /**
     * The book is shown through openBook and is not placed in the player's inventory by this
     * method.
     */
    public void open(Player player) {
        ItemStack book = new ItemStack(Material.WRITTEN_BOOK);
        BookMeta meta  = (BookMeta) book.getItemMeta();
        meta.setTitle("Gilde");
        meta.setAuthor("Progression");

        List<Component> pages = new ArrayList<>();

        // Looked up once and shared by every page builder, so all pages describe the same guild
        // state.
        Optional<GuildData> guildOpt = plugin.guildManager().getGuildByPlayer(player.getUniqueId());

        pages.add(buildOverviewPage(player, guildOpt));
        pages.add(buildActionsPage(player, guildOpt));
        // Appended after the first two pages, so the page order matches the numbered section
        // headings.
        guildOpt.ifPresent(g -> {
            pages.add(buildMembersPage(g));
            pages.add(buildBankPage(player, g));
            pages.add(buildHousesPage(player, g));
        });

        meta.pages(pages);
        book.setItemMeta(meta);
        player.openBook(book);
    }

    // ── Seite 1: Übersicht ────────────────────────────────────────────────────

    private Component buildOverviewPage(Player player, Optional<GuildData> guildOpt) {
        Component page = Component.text("── Gilde ──\n", NamedTextColor.GOLD, TextDecoration.BOLD);

        // Without a guild, the page offers a button that prefills "/pguild create " for the player
        // to add a name.
        if (guildOpt.isEmpty()) {
            return page
                    .append(Component.text("\nDu bist in\nkeiner Gilde.\n\n", NamedTextColor.GRAY))
                    .append(Component.text("[Gilde gründen]\n", NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.suggestCommand("/pguild create ")))
                    .append(Component.text("\nOder warte auf\neine Einladung.", NamedTextColor.DARK_GRAY));
        }

        GuildData guild = guildOpt.get();
        GuildRank rank  = guild.getRank(player.getUniqueId());
        String rankDisplay = plugin.config().getRankDisplayName(rank.name());
        double xpNeeded = plugin.levelManager().xpForLevel(guild.getLevel());
        // Progress within the current level: 45 XP of a 150 requirement gives 30; the int cast
        // truncates, so 99.9 shows 99, and a requirement of zero or below shows 100.
        int xpPercent = xpNeeded > 0 ? (int)((guild.getXp() / xpNeeded) * 100) : 100;

        // The member cap comes from config, while the house cap comes from the level manager for
        // the guild's current level.
        return page
                .append(Component.text("\n" + guild.getName() + "\n", NamedTextColor.GOLD, TextDecoration.BOLD))
                .append(Component.text("Rang: ", NamedTextColor.GRAY))
                .append(Component.text(rankDisplay + "\n", NamedTextColor.DARK_BLUE))
                .append(Component.text("Level: ", NamedTextColor.GRAY))
                .append(Component.text(guild.getLevel() + "\n", NamedTextColor.AQUA))
                .append(Component.text("XP: ", NamedTextColor.GRAY))
                .append(Component.text(xpPercent + "%\n", NamedTextColor.GREEN))
                .append(Component.text("Mitglieder: ", NamedTextColor.GRAY))
                .append(Component.text(guild.getMemberCount() + "/" + plugin.config().getMaxMembers() + "\n", NamedTextColor.DARK_BLUE))
                .append(Component.text("Häuser: ", NamedTextColor.GRAY))
                .append(Component.text(guild.getHouseCount() + "/" + plugin.levelManager().getMaxHousesForLevel(guild.getLevel()), NamedTextColor.DARK_BLUE));
    }

    // ── Seite 2: Aktionen ─────────────────────────────────────────────────────

    private Component buildActionsPage(Player player, Optional<GuildData> guildOpt) {
        Component page = Component.text("── Aktionen ──\n\n", NamedTextColor.GOLD, TextDecoration.BOLD);

        if (guildOpt.isEmpty()) {
            return page
                    .append(Component.text("[Gilde gründen]\n", NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.suggestCommand("/pguild create ")))
                    .append(Component.text("\n/pguild create\n<Name>", NamedTextColor.DARK_GRAY));
        }

        GuildData guild = guildOpt.get();
        GuildRank rank   = guild.getRank(player.getUniqueId());
        boolean isLeader  = guild.isLeader(player.getUniqueId());
        // Officer rights are derived from the rank with a null check, while leadership is asked of
        // the guild directly, so the two flags are independent.
        boolean isOfficer = rank != null && rank.isAtLeast(GuildRank.OFFICER);

        // Leave is offered to every member, the leader included.
        page = page.append(Component.text("[Verlassen]\n", NamedTextColor.RED)
                .clickEvent(ClickEvent.runCommand("/pguild leave")));

        if (isOfficer) {
            page = page.append(Component.newline())
                    .append(Component.text("[Einladen]\n", NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.runCommand("/pguild gui invite")))
                    .append(Component.text("[Spieler kicken]\n", NamedTextColor.GOLD)
                            .clickEvent(ClickEvent.runCommand("/pguild gui kick")));
        }

        // Transfer only prefills the command so the player can type the target name, while disband
        // runs on the first click.
        if (isLeader) {
            page = page.append(Component.newline())
                    .append(Component.text("[Führung abgeben]\n", NamedTextColor.LIGHT_PURPLE)
                            .clickEvent(ClickEvent.suggestCommand("/pguild transfer ")))
                    .append(Component.text("[Gilde auflösen]\n", NamedTextColor.DARK_RED)
                            .clickEvent(ClickEvent.runCommand("/pguild disband")));
        }

        return page;
    }

    // ── Seite 3: Mitglieder ───────────────────────────────────────────────────

    private Component buildMembersPage(GuildData guild) {
        Component page = Component.text("── Mitglieder ──\n\n", NamedTextColor.GOLD, TextDecoration.BOLD);

        // Orders members by ascending rank priority; the comparator subtracts the two int
        // priorities.
        List<Map.Entry<UUID, GuildRank>> sorted = guild.getMembers().entrySet().stream()
                .sorted((a, b) -> a.getValue().getPriority() - b.getValue().getPriority())
                .toList();

        for (var entry : sorted) {
            GuildRank rank = entry.getValue();
            // The guild's leader always gets the LEADER prefix, whatever rank is stored for them
            // in the member map.
            String prefix = entry.getKey().equals(guild.getLeader()) ? plugin.config().getRankPrefix("LEADER") : plugin.config().getRankPrefix(rank.name());
            // Name comes from the server's offline-player data and can be null for a player the
            // server never saw, hence the "Unbekannt" fallback.
            String playerName = Bukkit.getOfflinePlayer(entry.getKey()).getName();
            if (playerName == null) playerName = "Unbekannt";
            // Online members, those currently on this server, are shown in dark blue and the rest
            // in grey.
            boolean online = Bukkit.getPlayer(entry.getKey()) != null;
            page = page.append(Component.text(prefix + playerName + "\n", online ? NamedTextColor.DARK_BLUE : NamedTextColor.GRAY));
        }

        return page;
    }

    // ── Seite 4: Gildenkasse ──────────────────────────────────────────────────

    private Component buildBankPage(Player player, GuildData guild) {
        Component page = Component.text("── Gildenkasse ──\n\n", NamedTextColor.GOLD, TextDecoration.BOLD);

        page = page
                .append(Component.text("Coins: ", NamedTextColor.GRAY))
                .append(Component.text(String.format("%.2f", guild.getBank().getCoins()) + "\n\n", NamedTextColor.GOLD))
                .append(Component.text("Truhen: ", NamedTextColor.GRAY))
                .append(Component.text(guild.getBank().getChestCount() + "/" + guild.getBank().getPurchasedChestSlots() + "\n\n", NamedTextColor.DARK_BLUE));

        GuildRank rank = guild.getRank(player.getUniqueId());
        // Officer-level members get both deposit and withdraw; everyone else gets deposit only.
        if (rank != null && rank.isAtLeast(GuildRank.OFFICER)) {
            page = page
                    .append(Component.text("[Einzahlen]\n", NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.runCommand("/pguild gui deposit"))
                            .hoverEvent(HoverEvent.showText(Component.text("Zahlt alle Münzen aus\ndeinem Inventory ein")))
                    )
                    .append(Component.text("[Auszahlen]\n", NamedTextColor.RED)
                            .clickEvent(ClickEvent.runCommand("/pguild gui withdraw")));
        } else {
            page = page.append(
                    Component.text("[Einzahlen]\n", NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.runCommand("/pguild gui deposit"))
                            .hoverEvent(HoverEvent.showText(Component.text("Zahlt alle Münzen aus\ndeinem Inventory ein")))
            );
        }

        // Shown to every member; the hover shows the configured cost as a double, so the default
        // prints as "500.0 Coins".
        page = page.append(Component.newline())
                .append(Component.text("[Truhe kaufen]\n", NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.runCommand("/pguild bank buychest"))
                        .hoverEvent(HoverEvent.showText(Component.text("Kosten: " + plugin.config().getChestUpgradeCost() + " Coins")))
                );

        return page;
    }

    // ── Seite 5: Häuser ───────────────────────────────────────────────────────

    private Component buildHousesPage(Player player, GuildData guild) {
        Component page = Component.text("── Häuser ──\n\n", NamedTextColor.GOLD, TextDecoration.BOLD);

        // Unlocked count at the current level, shown against the configured overall maximum.
        int maxHouses = plugin.levelManager().getMaxHousesForLevel(guild.getLevel());
        page = page.append(Component.text("Freigeschaltet: " + maxHouses + "/" + plugin.config().getMaxHouses() + "\n\n", NamedTextColor.GRAY));

        // With houses still free, the page explains how to build one; with all unlocked houses
        // built but the configured maximum not yet reached, it names the next unlock level; at the
        // maximum it adds nothing.
        if (guild.getHouseCount() < maxHouses) {
            page = page
                    .append(Component.text("Du hast noch\nnicht alle\nHäuser gebaut.\n\n", NamedTextColor.DARK_GRAY))
                    .append(Component.text("Lege den\nGildenstein auf\neinen Anker-Block.", NamedTextColor.GRAY));
        } else if (maxHouses < plugin.config().getMaxHouses()) {
            int next = plugin.levelManager().nextHouseUnlockLevel(guild.getLevel());
            page = page.append(Component.text("Nächstes Haus\nbei Level " + next + ".\n\n", NamedTextColor.LIGHT_PURPLE));
        }

        // Only the leader gets the slab button, and only while the guild has built fewer houses
        // than it has unlocked.
        if (guild.isLeader(player.getUniqueId()) && guild.getHouseCount() < maxHouses) {
            page = page.append(Component.newline())
                    .append(Component.text("[Gildenstein\nbekommen]\n", NamedTextColor.GREEN)
                            .clickEvent(ClickEvent.runCommand("/pguild house getslab")));
        }

        return page;
    }
}
