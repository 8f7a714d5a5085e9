/*
 * Tests the chat-prompt flow of /pguild gui: a GUI action asks for input, and the player's next
 * chat line is consumed as that input instead of being broadcast. "abbrechen" cancels the prompt,
 * and rank or membership checks happen before any prompt. Deposit needs no prompt; it pays in all
 * coins at once and reopens the guild book.
 */
package de.branotor.progressionguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.junit.jupiter.api.Test;

/** /pguild gui …: die nächste Chatzeile führt den Befehl aus */
class GuiTest extends ServerTestBase {

    @Test
    void inviteAndKickByChat() {
        ritterWithBob();
        run("join Carl", "cmd Alice pguild gui invite", "chat Alice Carl");
        assertSaid("Alice", "Schreibe den Namen des Spielers in den Chat (oder abbrechen).");
        assertSaid("Alice", "Einladung an Carl gesendet.");
        // The name typed in answer to the prompt is taken as input, so Carl never sees it as a
        // chat line.
        assertFalse(said("Carl").contains("<Alice> Carl"));

        run("cmd Alice pguild gui kick", "chat Alice Bob");
        assertSaid("Alice", "Bob wurde aus der Gilde geworfen.");
    }

    @Test
    void abbrechenCancels() {
        ritterWithBob();
        // After cancelling, the next "Carl" is ordinary chat again, so no invite goes out.
        run("join Carl", "cmd Alice pguild gui invite", "chat Alice abbrechen", "chat Alice Carl");
        assertSaid("Alice", "Eingabe abgebrochen.");
        assertSaid("Carl", "<Alice> Carl");
        assertFalse(said("Alice").contains("Einladung an Carl gesendet."));
    }

    @Test
    void depositAllAndWithdrawByChat() {
        ritterWithBob();
        // Two coins of 10 plus one of 5 give the 25 deposited in one step.
        run("give Alice coins 10 2", "give Alice coins 5", "cmd Alice pguild gui deposit");
        assertSaid("Alice", "25 Coins eingezahlt.");
        assertSaid("Alice", "Buch \"Gilde\"");

        // Withdraw shows the balance in the prompt, and the typed 20 leaves 5 in the treasury.
        run("cmd Alice pguild gui withdraw", "chat Alice 20");
        assertSaid("Alice", "Kassenstand: 25 Coins. Schreibe den Betrag in den Chat (oder abbrechen).");
        assertSaid("Alice", "20 Coins ausgezahlt.");
        assertEquals(5, guild("Ritter").getBank().getCoins());
    }

    @Test
    void guiNeedsGuildAndRank() {
        ritterWithBob();
        run("cmd Bob pguild gui invite", "cmd Bob pguild gui kick", "cmd Bob pguild gui withdraw", "join Carl",
            "cmd Carl pguild gui deposit", "chat Bob hallo");
        assertEquals(List.of("Dein Gildenrang reicht dafür nicht aus.", "Dein Gildenrang reicht dafür nicht aus.",
            "Dein Gildenrang reicht dafür nicht aus.", "<Bob> hallo"), said("Bob"));
        assertSaid("Carl", "Du bist in keiner Gilde.");
    }
}
