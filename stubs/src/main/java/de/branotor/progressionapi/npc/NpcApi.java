// Stand-in für die ProgressionAPI (ProgressionNPCWork): NPCs in der Welt.
package de.branotor.progressionapi.npc;

import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

public interface NpcApi {

    /** Spawnt einen NPC und gibt seine NPC-ID zurück */
    Optional<Integer> createNpc(String name, Location location);

    Optional<Entity> getEntityByNpcId(int npcId);

    /** @return ob es den NPC gab */
    boolean removeNpc(int npcId);
}
