/*
 * Covers the member-facing /pguild commands: founding with name checks, invitations with accept,
 * deny and expiry, and the member cap. It also covers leaving, kicking, promote/demote/transfer by
 * the leader, info output, tab completion, help, console refusal, and how quitting drops pending
 * invites and chat prompts. Most tests compare the ordered replies a player received, so the order
 * of command lines in each script matters.
 */
package de.branotor.progressionguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressionguild.guild.GuildRank;

import java.io.File;

import org.junit.jupiter.api.Test;

/** Gründen, Einladungen, Mitglieder, Info, Hilfe, Tab-Vervollständigung */
class GuildCommandTest extends ServerTestBase {

    @Test
    void createFoundsGuildAndOpensBook() {
        // Founding makes Alice leader, opens the guild book and writes the guild file under its
        // id.
        run("join Alice", "cmd Alice pguild create Ritter");
        assertSaid("Alice", "Gilde Ritter wurde gegründet!");
        assertSaid("Alice", "Buch \"Gilde\"");
        assertTrue(said("Alice").stream().anyMatch(p -> p.contains("[Gilde auflösen]{/pguild disband}")));
        var g = guild("Ritter");
        assertEquals(GuildRank.LEADER, g.getRank(player("Alice").getUniqueId()));
        assertTrue(new File(dir, "plugins/ProgressionGuild/guilds/" + g.getGuildId() + ".yml").isFile());
    }

    @Test
    void createChecksNameAndMembership() {
        // No name gives usage help, while "Ab" (2 chars) and 21 x's break the 3 to 20 rule. Alice
        // founds "Abc", so Bob's "aBC" is taken, which means names clash regardless of case.
        // Alice's 20-char name is valid in length but she is already in a guild.
        run("join Alice", "join Bob", "cmd Bob pguild create", "cmd Bob pguild create Ab",
            "cmd Bob pguild create " + "x".repeat(21), "cmd Alice pguild create Abc", "cmd Bob pguild create aBC",
            "cmd Alice pguild create " + "y".repeat(20));
        assertEquals(java.util.List.of("Benutzung: /pguild create <Name>",
            "Der Gildenname muss 3 bis 20 Zeichen lang sein.", "Der Gildenname muss 3 bis 20 Zeichen lang sein.",
            "Der Name aBC ist bereits vergeben."), said("Bob"));
        assertSaid("Alice", "Du bist bereits in einer Gilde.");
        assertEquals(1, plugin().guildManager().getAllGuilds().size());
    }

    @Test
    void inviteAndAccept() {
        run("join Alice", "join Bob", "cmd Alice pguild create Ritter", "cmd Alice pguild invite Bob");
        assertSaid("Alice", "Einladung an Bob gesendet.");
        assertSaid("Bob", "[Annehmen]{/pguild accept} [Ablehnen]{/pguild deny}");
        run("cmd Bob pguild accept");
        assertSaid("Alice", "Bob ist der Gilde Ritter beigetreten.");
        assertEquals(GuildRank.MEMBER, guild("Ritter").getRank(player("Bob").getUniqueId()));
    }

    @Test
    void denyAndInviteRules() {
        ritterWithBob();
        // Bob lacks rank to invite. Alice's invites fail for a missing name, for offline Zed and
        // for Bob, who is already a member. Carl, without a guild, cannot invite. After the real
        // invite, Carl denies, and then both accept and deny find no open invite.
        run("join Carl", "join Dora", "cmd Bob pguild invite Carl", "cmd Alice pguild invite", "cmd Alice pguild invite Zed",
            "cmd Alice pguild invite Bob", "cmd Carl pguild invite Dora", "cmd Alice pguild invite Carl",
            "cmd Carl pguild deny", "cmd Carl pguild accept", "cmd Carl pguild deny");
        assertSaid("Bob", "Dein Gildenrang reicht dafür nicht aus.");
        assertEquals(java.util.List.of("Benutzung: /pguild invite <Spieler>", "Spieler Zed ist nicht online.",
            "Bob ist bereits in einer Gilde.", "Einladung an Carl gesendet."), said("Alice"));
        assertTrue(said("Carl").containsAll(java.util.List.of("Du bist in keiner Gilde.",
            "Du hast die Einladung abgelehnt.", "Du hast keine offene Einladung.")));
        assertFalse(guild("Ritter").isMember(player("Carl").getUniqueId()));
    }

    @Test
    void acceptFailsWhenGuildFullOrGone() {
        plugin().getConfig().set("guild.max-members", 2);
        // With a cap of 2, Alice and Bob fill the guild. Inviting the not-yet-joined Dora already
        // answers "full", so the size check comes before the online check, and Carl's accept is
        // also refused.
        run("join Alice", "join Bob", "join Carl", "cmd Alice pguild create Ritter", "cmd Alice pguild invite Bob",
            "cmd Alice pguild invite Carl", "cmd Bob pguild accept", "cmd Alice pguild invite Dora",
            "cmd Carl pguild accept");
        assertSaid("Carl", "Die Gilde ist voll.");
        assertSaid("Alice", "Die Gilde ist voll.");
        // Kicking Bob frees a place for Dora's invite, but the guild is disbanded before she
        // accepts.
        run("join Dora", "cmd Alice pguild invite Dora", "cmd Alice pguild kick Bob", "cmd Alice pguild invite Dora",
            "cmd Alice pguild disband", "cmd Dora pguild accept");
        assertSaid("Dora", "Diese Gilde existiert nicht mehr.");
    }

    @Test
    void inviteExpiresAfter600Ticks() {
        // Carl accepts, so only Bob's invite is left pending. The expiry falls between 29 and 30
        // wait steps, which the test name ties to 600 ticks.
        run("join Alice", "join Bob", "join Carl", "cmd Alice pguild create Ritter", "cmd Alice pguild invite Bob",
            "cmd Alice pguild invite Carl", "cmd Carl pguild accept", "wait 29");
        assertNotSaid("Bob", "Deine Gilden-Einladung ist abgelaufen.");
        run("wait 1");
        assertSaid("Bob", "Deine Gilden-Einladung ist abgelaufen.");
        assertSaid("Alice", "Die Einladung an Bob ist abgelaufen.");
        assertNotSaid("Alice", "Die Einladung an Carl ist abgelaufen.");
        run("cmd Bob pguild accept");
        assertSaid("Bob", "Du hast keine offene Einladung.");
    }

    @Test
    void leaveAndKick() {
        ritterWithBob();
        // Alice as leader cannot leave. Bob as member cannot kick. After promotion he cannot kick
        // the leader or a non-member, but can kick Carl, then leave, and a second leave finds no
        // guild.
        run("join Carl", "cmd Alice pguild invite Carl", "cmd Carl pguild accept",
            "cmd Alice pguild leave", "cmd Bob pguild kick Carl", "cmd Alice pguild promote Bob",
            "cmd Bob pguild kick Alice", "cmd Bob pguild kick Dora", "cmd Bob pguild kick Carl", "cmd Bob pguild leave",
            "cmd Bob pguild leave");
        assertSaid("Alice", "Als Gildenleiter kannst du nicht austreten. Gib die Führung ab oder löse die Gilde auf.");
        // subList(1, 8) skips Bob's first entry, which comes before the commands checked here.
        assertEquals(java.util.List.of("Dein Gildenrang reicht dafür nicht aus.",
            "Der Gildenleiter kann nicht gekickt werden.", "Dora ist nicht in deiner Gilde.",
            "Carl hat die Gilde verlassen.", "Carl wurde aus der Gilde geworfen.", "Du hast die Gilde Ritter verlassen.",
            "Du bist in keiner Gilde."), said("Bob").subList(1, 8));
        assertSaid("Carl", "Du wurdest aus der Gilde geworfen.");
        assertSaid("Alice", "Bob hat die Gilde verlassen.");
        assertEquals(1, guild("Ritter").getMemberCount());
        assertFalse(plugin().guildManager().isInGuild(player("Carl").getUniqueId()));
    }

    @Test
    void promoteDemoteAndTransferByLeaderOnly() {
        ritterWithBob();
        // Promote and transfer are leader-only, so Bob is refused twice.
        run("cmd Bob pguild promote Alice", "cmd Bob pguild transfer Alice", "cmd Alice pguild promote Bob");
        assertEquals(java.util.List.of("Nur der Gildenleiter darf das.", "Nur der Gildenleiter darf das."), said("Bob"));
        assertSaid("Alice", "Bob ist jetzt Offizier.");
        run("cmd Alice pguild demote Bob");
        assertSaid("Alice", "Bob ist jetzt Mitglied.");
        assertEquals(GuildRank.MEMBER, guild("Ritter").getRank(player("Bob").getUniqueId()));

        // Transfer turns the old leader into an officer, which lets Alice leave afterwards.
        run("cmd Alice pguild transfer Bob");
        assertSaid("Bob", "Bob ist jetzt Gildenleiter.");
        var g = guild("Ritter");
        assertTrue(g.isLeader(player("Bob").getUniqueId()));
        assertEquals(GuildRank.LEADER, g.getRank(player("Bob").getUniqueId()));
        assertEquals(GuildRank.OFFICER, g.getRank(player("Alice").getUniqueId()));
        run("cmd Alice pguild leave");
        assertSaid("Alice", "Du hast die Gilde Ritter verlassen.");
    }

    @Test
    void infoOfOwnAndNamedGuild() {
        ritterWithBob();
        // Carl, without a guild, gets the same four info lines for the named guild. For his own
        // guild, and for the unknown "Nix", he gets "not found".
        run("join Carl", "cmd Alice pguild info", "cmd Carl pguild info Ritter", "cmd Carl pguild info",
            "cmd Carl pguild info Nix");
        // The values 1000, 30 and 1 are the level cap, member cap and house allowance at level 1.
        assertEquals(java.util.List.of("── Ritter ──", "Level: 1 / 1000", "Mitglieder: 2/30", "Häuser: 0/1"), said("Alice"));
        assertEquals(said("Alice"), said("Carl").subList(0, 4));
        assertEquals(java.util.List.of("Gilde nicht gefunden.", "Gilde nicht gefunden."), said("Carl").subList(4, 6));
    }

    @Test
    void tabHelpConsoleAndQuit() {
        ritterWithBob();
        // containsAll only checks that each completion line occurs somewhere in Alice's output.
        // The trailing space in "bank " asks for the bank subcommands, and the unknown "foo"
        // brings up the help header.
        run("join Carl", "tab Alice pguild ad", "tab Alice pguild invite c", "tab Alice pguild admin xp r",
            "tab Alice pguild bank ", "cmd Alice pguild foo", "console pguild");
        assertTrue(said("Alice").containsAll(java.util.List.of("Tab: create, invite, accept, deny, leave, disband, kick, "
            + "transfer, promote, demote, info, bank, house, admin, reload", "Tab: Carl", "Tab: Ritter",
            "Tab: deposit, withdraw, buychest, balance", "── /pguild Befehle ──")));
        assertOutput("[Konsole] Nur für Spieler.");

        // Carl's invite is lost when he quits, and the next one when Alice quits. Alice's GUI
        // prompt is dropped by her quit, so her later "Carl" reaches Carl as chat.
        run("cmd Alice pguild invite Carl", "quit Carl", "join Carl", "cmd Carl pguild accept",
            "cmd Alice pguild invite Carl", "quit Alice", "join Alice", "cmd Carl pguild accept",
            "cmd Alice pguild gui invite", "quit Alice", "join Alice", "chat Alice Carl");
        assertEquals(2, said("Carl").stream().filter("Du hast keine offene Einladung."::equals).count());
        assertSaid("Carl", "<Alice> Carl");
        // getRank returns null for a player who is not a member.
        assertNull(guild("Ritter").getRank(player("Carl").getUniqueId()));
    }
}
