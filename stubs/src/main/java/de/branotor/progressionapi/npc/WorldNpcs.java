// Stand-in für die ProgressionAPI: NPCs als Entities der Stand-in-Welt, nummeriert ab 1,
// markiert mit progressionnpc:npc_id (INTEGER).
package de.branotor.progressionapi.npc;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;

public class WorldNpcs implements NpcApi {

    private static final NamespacedKey NPC_ID = new NamespacedKey("progressionnpc", "npc_id");

    private final Map<Integer, Entity> npcs = new HashMap<>();
    private int lastId;

    @Override
    public Optional<Integer> createNpc(String name, Location location) {
        if (location.getWorld() == null) return Optional.empty();
        Entity entity = location.getWorld().spawnEntity(location, name);
        entity.getPersistentDataContainer().set(NPC_ID, PersistentDataType.INTEGER, ++lastId);
        npcs.put(lastId, entity);
        return Optional.of(lastId);
    }

    @Override
    public Optional<Entity> getEntityByNpcId(int npcId) { return Optional.ofNullable(npcs.get(npcId)); }

    @Override
    public boolean removeNpc(int npcId) {
        Entity entity = npcs.remove(npcId);
        if (entity == null) return false;
        entity.getWorld().removeEntity(entity);
        return true;
    }
}
