/*
 * Covers the guild treasury and guild chests: depositing coin items, withdrawing and showing the
 * balance. It also covers the rank, membership and amount rules, buying extra chest slots against
 * a config cap, the economy being unregistered, and placing and breaking chest items. Coin amounts
 * are checked through the registered economy's coin value times the stack size, and chest state
 * through the guild's bank object.
 */
package de.branotor.progressionguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressionapi.economy.EconomyServices;
import de.branotor.progressionguild.bank.GuildBank;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Gildenkasse und Gildentruhen */
class BankTest extends ServerTestBase {

    /**
     * Value of the coin stack in a player's slot: coin value per item times the amount. It throws
     * when no economy is registered.
     */
    int coinValue(String name, int slot) {
        var item = player(name).getInventory().getItem(slot);
        return EconomyServices.get().orElseThrow().getCoinValue(item) * item.getAmount();
    }

    @Test
    void depositWithdrawAndBalance() {
        ritterWithBob();
        run("give Alice coins 50", "cmd Alice pguild bank deposit 50");
        assertSaid("Alice", "50 Coins eingezahlt.");
        // The deposit takes the coin item, so slot 0 is empty afterwards.
        assertNull(player("Alice").getInventory().getItem(0));
        run("cmd Alice pguild bank withdraw 20", "cmd Alice pguild bank balance");
        assertSaid("Alice", "20 Coins ausgezahlt.");
        assertEquals(20, coinValue("Alice", 0));
        // 50 in, 20 out leaves 30, and the balance is shown with two decimals.
        assertSaid("Alice", "Coins: 30.00");
    }

    @Test
    void depositAndWithdrawRules() {
        ritterWithBob();
        // Alice has no coins yet, then 0 and "x" are rejected. After receiving coins, a request of
        // 5 deposits 10, as the reply shows. Bob has no coins and lacks rank to withdraw.
        // Withdrawing 11 exceeds the 10 held and withdrawing 10 empties the treasury.
        run("cmd Alice pguild bank deposit 5", "cmd Alice pguild bank deposit 0", "cmd Alice pguild bank deposit x",
            "give Alice coins 10 3", "cmd Alice pguild bank deposit 5", "cmd Bob pguild bank deposit 1",
            "cmd Bob pguild bank withdraw 5", "cmd Alice pguild bank withdraw 11", "cmd Alice pguild bank withdraw 10",
            "join Carl", "cmd Carl pguild bank deposit 1");
        assertEquals(List.of("Du hast keine Münzen im Inventar.", "Betrag muss größer als 0 sein.", "Ungültiger Betrag.",
            "10 Coins eingezahlt.", "Nicht genug Coins in der Gildenkasse.", "10 Coins ausgezahlt."), said("Alice"));
        assertEquals(20, coinValue("Alice", 0));
        assertEquals(List.of("Du hast keine Münzen im Inventar.", "Dein Gildenrang reicht dafür nicht aus."), said("Bob"));
        assertSaid("Carl", "Du bist in keiner Gilde.");
        assertEquals(0, guild("Ritter").getBank().getCoins());
    }

    @Test
    void buyChestCostsAndIsLimited() {
        // The cap is set before any guild exists, so the one purchase below reaches 3 slots and
        // the second hits the limit.
        plugin().getConfig().set("bank.max-chest-slots", 3);
        ritterWithBob();
        run("give Alice coins 1100", "cmd Alice pguild bank deposit 1100", "cmd Bob pguild bank buychest");
        // Filling every inventory slot forces the bought chest item to be dropped into the world,
        // which the dropped-items check below relies on.
        for (int i = 0; i < 36; i++) player("Alice").getInventory().addItem(new ItemStack(Material.STONE));
        run("cmd Alice pguild bank buychest", "cmd Alice pguild bank buychest");
        assertSaid("Bob", "Dein Gildenrang reicht dafür nicht aus.");
        assertEquals(List.of("1100 Coins eingezahlt.", "Gildentruhe gekauft! Truhen-Plätze: 3",
            "Die Gilde hat bereits die maximale Anzahl Truhen."), said("Alice"));
        assertTrue(GuildBank.isGuildChestItem(plugin(), Bukkit.getWorld("world").getDroppedItems().get(0)));
        // 1100 minus the 600 left shows one chest slot cost 500.
        assertEquals(600, guild("Ritter").getBank().getCoins());

        plugin().getConfig().set("bank.max-chest-slots", 10);
        // After raising the cap, withdrawing 500 leaves 100, below the 500 price.
        run("cmd Alice pguild bank withdraw 500", "cmd Alice pguild bank buychest");
        assertSaid("Alice", "Nicht genug Coins in der Gildenkasse.");
    }

    @Test
    void withoutEconomy() {
        ritterWithBob();
        guild("Ritter").getBank().setCoins(10);
        // With the economy unregistered, deposit, withdraw, the GUI deposit and disband each
        // report unavailability, four messages, and disband pays no share.
        EconomyServices.register(null);
        run("cmd Alice pguild bank deposit 5", "cmd Alice pguild bank withdraw 5", "cmd Alice pguild gui deposit",
            "cmd Alice pguild disband");
        assertNotSaid("Alice", "Dein Anteil an der Gildenkasse: 5 Coins");
        assertEquals(4, said("Alice").stream().filter("Das Economy-System ist nicht verfügbar."::equals).count());
    }

    @Test
    void placedChestIsRegisteredAndBreakingUnregisters() {
        ritterWithBob();
        player("Alice").getInventory().addItem(GuildBank.createChestItem(plugin()));
        run("place Alice 0 3 64 3");
        // "(1/2)" shows one of the guild's two usable chest slots now taken.
        assertSaid("Alice", "Gildentruhe platziert (1/2).");
        var world = Bukkit.getWorld("world");
        assertTrue(guild("Ritter").getBank().isRegisteredChest(world.getBlockAt(3, 64, 3).getLocation()));
        run("break Alice 3 64 3");
        assertEquals(0, guild("Ritter").getBank().getChestCount());
        assertEquals(Material.AIR, world.getBlockAt(3, 64, 3).getType());
    }

    @Test
    void chestRules() {
        ritterWithBob();
        run("join Carl");
        for (String name : List.of("Alice", "Alice", "Alice", "Bob", "Carl"))
            player(name).getInventory().addItem(GuildBank.createChestItem(plugin()));
        // Bob's placement is refused by rank and Carl's by having no guild. Alice fills both slots
        // at 1 and 2, and her third at 3 finds no free slot. Carl cannot break another guild's
        // chest and Bob lacks rank, so the chest at 1, 64, 1 stays.
        run("place Bob 0 1 64 1", "place Carl 0 1 64 1", "place Alice 0 1 64 1", "place Alice 1 2 64 1",
            "place Alice 2 3 64 1", "break Carl 1 64 1", "break Bob 1 64 1");
        assertEquals(List.of("Dein Gildenrang reicht dafür nicht aus.", "Dein Gildenrang reicht dafür nicht aus."), said("Bob"));
        assertEquals(List.of("Du bist in keiner Gilde.", "Diese Gildentruhe gehört nicht deiner Gilde."), said("Carl"));
        assertSaid("Alice", "Kein freier Truhen-Platz. Kaufe zuerst eine Truhe.");
        var world = Bukkit.getWorld("world");
        assertEquals(Material.CHEST, world.getBlockAt(1, 64, 1).getType());
        assertEquals(Material.AIR, world.getBlockAt(3, 64, 1).getType());
        // Refused placements leave the chest item in the slot it was placed from.
        assertTrue(GuildBank.isGuildChestItem(plugin(), player("Alice").getInventory().getItem(2)));
        assertTrue(GuildBank.isGuildChestItem(plugin(), player("Bob").getInventory().getItem(0)));
        assertEquals(2, guild("Ritter").getBank().getChestCount());
    }
}
