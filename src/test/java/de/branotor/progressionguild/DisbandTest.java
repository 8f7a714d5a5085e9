/*
 * Checks the full effect of a leader disbanding a guild. The treasury is split among members and
 * paid out as coins, registered chests are removed with their contents dropped, claimed anchors
 * become free again, and the info NPC is removed. The guild then vanishes from the manager,
 * membership lookups and its saved file. A non-leader's disband attempt is refused first.
 */
package de.branotor.progressionguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressionapi.economy.EconomyServices;
import de.branotor.progressionguild.bank.GuildBank;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Chest;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class DisbandTest extends ServerTestBase {

    @Test
    void disbandPaysSharesClearsChestsAndFreesHouses() {
        ritterWithBob();
        anchors(1);
        var id = guild("Ritter").getGuildId();
        player("Alice").getInventory().addItem(GuildBank.createChestItem(plugin()));
        // 101 coins over two members gives each 50, so the share is rounded down. The chest goes
        // on 3, 64, 3 and the guild stone on top of the anchor at 10, 64, 10.
        run("give Alice coins 101", "cmd Alice pguild bank deposit 101", "place Alice 0 3 64 3",
            "cmd Alice pguild house getslab", "place Alice 0 10 65 10");
        ((Chest) at(3, 64, 3).getBlock().getState()).getBlockInventory().addItem(new ItemStack(Material.STONE, 5));
        // Setup replies are cleared so Bob's list holds only the refusal.
        clear();

        run("cmd Bob pguild disband");
        assertEquals(java.util.List.of("Nur der Gildenleiter darf das."), said("Bob"));
        run("cmd Alice pguild disband");
        for (String name : new String[] { "Alice", "Bob" }) {
            assertSaid(name, "Dein Anteil an der Gildenkasse: 50 Coins");
            assertSaid(name, "Die Gilde Ritter wurde aufgelöst.");
            var coin = player(name).getInventory().getItem(0);
            assertEquals(50, EconomyServices.get().orElseThrow().getCoinValue(coin));
        }
        assertEquals(Material.AIR, at(3, 64, 3).getBlock().getType());
        assertEquals(Material.STONE, Bukkit.getWorld("world").getDroppedItems().get(0).getType());
        assertTrue(plugin().houseManager().isFreeAnchor(at(10, 64, 10)));
        // Entity 4 is the info NPC spawned when the house was claimed.
        assertOutput("* Entity 4 entfernt");
        assertNull(guild("Ritter"));
        assertFalse(plugin().guildManager().isInGuild(player("Bob").getUniqueId()));
        // The guild's YAML file under guilds/ is named by its guild id and is deleted on disband.
        assertFalse(new File(dir, "plugins/ProgressionGuild/guilds/" + id + ".yml").exists());
    }
}
