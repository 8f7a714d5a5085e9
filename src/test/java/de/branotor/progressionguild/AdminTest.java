/*
 * Drives the admin branch of /pguild through console-style script lines and checks what each
 * player is told. The areas covered are permission refusal, anchor set/list/remove, XP grants with
 * level-ups and house unlocks, the level cap, and leadership transfer and disband. Each test
 * builds its guild with ritterWithBob or join/op lines. It then compares the ordered messages a
 * player collected since the last clear().
 */
package de.branotor.progressionguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class AdminTest extends ServerTestBase {

    @Test
    void adminNeedsPermission() {
        ritterWithBob();
        // Bob is a plain member and not an op, so the admin command and reload both get the same
        // refusal.
        run("cmd Bob pguild admin listanchors", "cmd Bob pguild reload");
        assertEquals(List.of("Dazu hast du keine Berechtigung.", "Dazu hast du keine Berechtigung."), said("Bob"));
    }

    @Test
    void setListAndRemoveAnchors() {
        // Carl stands at 5.5, 65, -3.5 and the anchor lands on the block below, 5, 64, -4 (z
        // floors from -3.5 to -4). The second removeanchor finds nothing, and the last list is
        // empty.
        run("join Carl", "op Carl", "tp Carl 5.5 65 -3.5", "cmd Carl pguild admin setanchor",
            "cmd Carl pguild admin listanchors", "cmd Carl pguild admin removeanchor", "cmd Carl pguild admin removeanchor",
            "cmd Carl pguild admin listanchors");
        assertEquals(List.of("Anker-Block gesetzt bei 5, 64, -4", "Freie Anker (1):", "  5, 64, -4", "Anker entfernt.",
            "Kein Anker an dieser Position.", "Freie Anker (0):"), said("Carl"));
    }

    @Test
    void xpLevelsUpAndUnlocksHouses() {
        ritterWithBob();
        // 50 XP stays at level 1, while the next 850 reach level 10. "x" is rejected as a number
        // and "Nix" as a guild name.
        run("join Carl", "op Carl", "cmd Carl pguild admin xp Ritter 50", "cmd Carl pguild admin xp Ritter 850",
            "cmd Carl pguild admin xp Ritter x", "cmd Carl pguild admin xp Nix 5");
        assertEquals(List.of("+50.0 XP für Ritter (Level: 1)", "+850.0 XP für Ritter (Level: 10) LEVEL UP!",
            "Ungültige Zahl.", "Gilde nicht gefunden."), said("Carl"));
        assertSaid("Bob", "Die Gilde Ritter ist jetzt Level 2!");
        assertSaid("Bob", "Die Gilde Ritter ist jetzt Level 10!");
        // Across the level-ups from 2 to 10, exactly one message announces a larger house
        // allowance.
        assertEquals(List.of("Ritter kann jetzt 2 Gildenhäuser besitzen!"),
            said("Bob").stream().filter(m -> m.contains("Gildenhäuser")).toList());
        assertEquals(0, guild("Ritter").getXp());
    }

    @Test
    void setLevelIsCappedAtMaxLevel() {
        ritterWithBob();
        // The 30 XP given first lets the later getXp check show that setlevel resets XP; the
        // requested 5000 is clamped to 1000.
        run("join Carl", "op Carl", "cmd Carl pguild admin xp Ritter 30", "cmd Carl pguild admin setlevel Ritter 5000");
        assertSaid("Carl", "Level von Ritter auf 1000 gesetzt.");
        assertEquals(0, guild("Ritter").getXp());
        // At the cap, more XP leaves the level at 1000.
        run("cmd Carl pguild admin xp Ritter 500");
        assertEquals(1000, guild("Ritter").getLevel());
    }

    @Test
    void adminTransferAndDisband() {
        ritterWithBob();
        // Carl is an op but not in Ritter, so handing him leadership fails, while Bob is a member
        // and can take it.
        run("join Carl", "op Carl", "cmd Carl pguild admin transfer Ritter Carl", "cmd Carl pguild admin transfer Ritter Bob");
        assertEquals(List.of("Spieler nicht in der Gilde.", "Führung übergeben an Bob"), said("Carl"));
        assertTrue(guild("Ritter").isLeader(player("Bob").getUniqueId()));

        run("cmd Carl pguild admin disband Ritter", "cmd Carl pguild admin disband Ritter");
        // Carl's output still holds the two transfer replies because there was no clear(), so
        // subList(2, 4) takes only the disband replies.
        assertEquals(List.of("Gilde Ritter aufgelöst.", "Gilde nicht gefunden."), said("Carl").subList(2, 4));
        assertSaid("Alice", "Die Gilde Ritter wurde aufgelöst.");
        assertNull(guild("Ritter"));
    }
}
