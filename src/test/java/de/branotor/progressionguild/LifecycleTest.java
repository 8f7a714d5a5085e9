/*
 * Checks plugin start-up and persistence. On enable it writes config.yml and messages.yml, and a
 * restart reloads every part of a guild: id, creation time, members and ranks, level and XP,
 * treasury, chest slots and registered chests, houses with NPC ids, and free and claimed anchors.
 * A house whose world is not loaded stays in the guild file across a save. A second test shows an
 * edited config survives a restart and is reread by /pguild reload.
 */
package de.branotor.progressionguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressionapi.npc.NpcServices;
import de.branotor.progressionguild.guild.GuildData;
import de.branotor.progressionguild.guild.GuildRank;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class LifecycleTest extends ServerTestBase {

    @Test
    void enableWritesResourcesAndRestartKeepsEverything() throws Exception {
        assertOutput("ProgressionGuild aktiviert — 0 Gilden geladen.");
        File data = new File(dir, "plugins/ProgressionGuild");
        assertTrue(new File(data, "config.yml").isFile());
        assertTrue(new File(data, "messages.yml").isFile());

        ritterWithBob();
        // 150 XP gives level 2 with 50 left over. 600 deposited minus a 500 chest purchase leaves
        // 100. Two anchors are set and one is claimed by the stone.
        run("join Carl", "op Carl", "cmd Alice pguild promote Bob", "cmd Carl pguild admin xp Ritter 150",
            "give Alice coins 600", "cmd Alice pguild bank deposit 600", "cmd Alice pguild bank buychest",
            "place Alice 0 3 64 3",
            "setblock 10 64 10 lodestone", "tp Carl 10.5 65 10.5", "cmd Carl pguild admin setanchor",
            "setblock 20 64 20 lodestone", "tp Carl 20.5 65 20.5", "cmd Carl pguild admin setanchor",
            "cmd Alice pguild house getslab", "place Alice 0 10 65 10");
        // The object from before the restart is kept so its fields can be compared with the
        // reloaded guild.
        GuildData before = guild("Ritter");
        restart();

        assertOutput("ProgressionGuild aktiviert — 1 Gilden geladen.");
        GuildData g = guild("Ritter");
        assertEquals(before.getGuildId(), g.getGuildId());
        assertEquals(before.getCreatedAt(), g.getCreatedAt());
        assertEquals(before.getMembers(), g.getMembers());
        assertTrue(g.getMembers().containsValue(GuildRank.OFFICER));
        assertEquals(2, g.getLevel());
        assertEquals(50, g.getXp());
        assertEquals(100, g.getBank().getCoins());
        assertEquals(3, g.getBank().getPurchasedChestSlots());
        assertTrue(g.getBank().isRegisteredChest(new Location(Bukkit.getWorld("world"), 3, 64, 3)));
        assertEquals(1, g.getHouseCount());
        assertEquals(1, g.getHouses().get(0).getInfoNpcId());
        var houses = plugin().houseManager();
        assertTrue(houses.isClaimedAnchor(new Location(Bukkit.getWorld("world"), 10, 64, 10)));
        assertTrue(houses.isFreeAnchor(new Location(Bukkit.getWorld("world"), 20, 64, 20)));
        assertEquals(1, houses.getFreeAnchors().size());

        // NPC id 1, stored with the house, must resolve to a live entity after the restart, and
        // clicking it must show the ranks in the book.
        int npc = NpcServices.get().orElseThrow().getEntityByNpcId(1).orElseThrow().getEntityId();
        run("join Alice", "click Alice " + npc);
        assertTrue(said("Alice").stream().anyMatch(page -> page.contains("[Offizier] Bob")), "Bob im Gildenbuch");

        // Ein Haus in einer (noch) nicht geladenen Welt bleibt in der Gildendatei
        stop();
        File file = new File(data, "guilds/" + g.getGuildId() + ".yml");
        var cfg = YamlConfiguration.loadConfiguration(file);
        // The file is edited only while the server is stopped, so the plugin cannot overwrite the
        // change before it is loaded.
        cfg.set("houses.0.anchor.world", "farwelt");
        cfg.save(file);
        start();
        // restart() stops and starts again, so the house in the unknown world is loaded and then
        // saved once more before the check.
        restart();
        assertEquals("farwelt", YamlConfiguration.loadConfiguration(file).getString("houses.0.anchor.world"));
    }

    @Test
    void existingConfigIsKeptAndReloadReadsIt() throws Exception {
        File config = new File(dir, "plugins/ProgressionGuild/config.yml");
        // The edit depends on the written default config containing the literal "max-members: 30".
        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("max-members: 30", "max-members: 1"));
        restart();
        run("join Alice", "join Bob", "cmd Alice pguild create Ritter", "cmd Alice pguild invite Bob");
        // With a cap of 1 the founding leader alone fills the guild.
        assertSaid("Alice", "Die Gilde ist voll.");

        Files.writeString(config.toPath(), Files.readString(config.toPath()).replace("max-members: 1", "max-members: 5"));
        // Reload picks up the new cap of 5 without a restart, so the same invite now succeeds.
        run("op Alice", "cmd Alice pguild reload", "cmd Alice pguild invite Bob");
        assertSaid("Alice", "Konfiguration neu geladen.");
        assertSaid("Alice", "Einladung an Bob gesendet.");
    }
}
