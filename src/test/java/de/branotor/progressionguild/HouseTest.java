/*
 * Tests guild houses: an admin-set anchor, a guild stone handed to the leader, and placing that
 * stone on the anchor to claim a house with an info NPC. It also checks the leader-only and level
 * rules for getting stones, stones bound to one player, placement off an anchor, a missing NPC
 * service, and clicking entities that carry the guild NPC key.
 */
package de.branotor.progressionguild;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.branotor.progressionapi.npc.NpcServices;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** Anker, Gildensteine, Gildenhäuser und der Info-NPC */
class HouseTest extends ServerTestBase {

    @Test
    void slabOnAnchorClaimsHouseWithInfoNpc() {
        ritterWithBob();
        anchors(1);
        // The stone is placed at y 65, directly on the anchor block at 10, 64, 10. The NPC spawns
        // at the block centre, 10.5 65.0 10.5.
        run("cmd Alice pguild house getslab", "place Alice 0 10 65 10");
        assertSaid("Alice", "Du hast einen Gildenstein erhalten. Lege ihn auf einen Anker-Block.");
        assertSaid("Alice", "Gildenhaus für Ritter erstellt!");
        assertSaid("Bob", "Alice hat ein neues Gildenhaus für Ritter gebaut.");
        assertOutput("* Entity 4 gespawnt: [Gildeninfo] Ritter bei 10.5 65.0 10.5");
        assertTrue(plugin().houseManager().isClaimedAnchor(at(10, 64, 10)));
        assertFalse(plugin().houseManager().isFreeAnchor(at(10, 64, 10)));
        assertEquals(1, guild("Ritter").getHouseCount());

        clear();
        // Carl is not in the guild, yet clicking the info NPC still opens the guild book.
        run("click Carl 4");
        assertSaid("Carl", "Buch \"Gilde\"");
    }

    @Test
    void getSlabNeedsLeaderAndLevel() {
        ritterWithBob();
        anchors(2);
        // The second getslab already fails on level, so slot 1 stays empty. The placement at 20
        // does nothing, the anchor stays free, and the last getslab fails on level again, two
        // messages in all.
        run("cmd Bob pguild house getslab", "cmd Alice pguild house getslab", "cmd Alice pguild house getslab",
            "place Alice 0 10 65 10", "place Alice 1 20 65 10", "cmd Alice pguild house getslab");
        assertSaid("Bob", "Nur der Gildenleiter darf das.");
        assertEquals(2, said("Alice").stream()
            .filter("Für ein weiteres Gildenhaus braucht die Gilde Level 10."::equals).count());
        assertTrue(plugin().houseManager().isFreeAnchor(at(20, 64, 10)));
        assertEquals(Material.AIR, at(20, 65, 10).getBlock().getType());

        // A single house gate means one house is the maximum, so the reply changes from the level
        // hint to "all houses".
        plugin().getConfig().set("guild.house-gates", List.of(1));
        run("cmd Alice pguild house getslab");
        assertSaid("Alice", "Die Gilde hat bereits alle Gildenhäuser.");
    }

    @Test
    void slabRules() {
        ritterWithBob();
        anchors(1);
        run("setblock 30 64 10 lodestone", "cmd Alice pguild house getslab");
        // The stone is bound to Alice's UUID, so Bob may not place it.
        player("Bob").getInventory().addItem(plugin().houseManager().createGuildSlab(player("Alice").getUniqueId()));
        run("place Bob 0 10 65 10", "place Alice 0 30 65 10");
        assertSaid("Bob", "Du darfst diesen Gildenstein nicht benutzen.");
        // The lodestone at 30 is no registered anchor, so the stone stays as a plain slab and no
        // house is made.
        assertEquals(Material.STONE_SLAB, at(30, 65, 10).getBlock().getType());
        assertEquals(0, guild("Ritter").getHouseCount());

        run("cmd Alice pguild transfer Bob");
        clear();
        player("Alice").getInventory().addItem(plugin().houseManager().createGuildSlab(player("Alice").getUniqueId()));
        // After the transfer Alice is no longer leader, and after leaving she has no guild; each
        // refusal also keeps the stone off the block.
        run("place Alice 0 10 65 10", "cmd Alice pguild leave", "place Alice 0 10 65 10");
        assertEquals(List.of("Nur der Gildenleiter darf das.", "Du hast die Gilde Ritter verlassen.",
            "Du bist in keiner Gilde mehr."), said("Alice"));
        assertEquals(Material.AIR, at(10, 65, 10).getBlock().getType());
    }

    @Test
    void withoutNpcApiTheHouseHasNoNpc() {
        ritterWithBob();
        anchors(1);
        NpcServices.register(null);
        run("cmd Alice pguild house getslab", "place Alice 0 10 65 10");
        assertSaid("Alice", "Gildenhaus für Ritter erstellt!");
        assertOutput("ProgressionNPCWork nicht aktiv");
        // Without the NPC service the house stores -1 as its info NPC id.
        assertEquals(-1, guild("Ritter").getHouses().get(0).getInfoNpcId());
    }

    @Test
    void entityWithGuildNpcKeyOpensBook() {
        // Of the three summoned entities, only the one carrying the progressionguild:guild_npc key
        // (entity 2 here) opens the book. The other namespace's key and an unkeyed entity give no
        // reply.
        run("join Alice", "summon 1 64 1 progressionguild:guild_npc", "summon 2 64 1 other:key", "summon 3 64 1",
            "click Alice 3", "click Alice 4");
        assertEquals(List.of(), said("Alice"));
        run("click Alice 2");
        assertSaid("Alice", "Buch \"Gilde\"");
    }
}
