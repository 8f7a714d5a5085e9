// Stand-in für die ProgressionAPI: NPCs als Entities der Stand-in-Welt, nummeriert ab 1,
// markiert mit progressionnpc:npc_id (INTEGER). Nummer, Name und Ort stehen in einer YAML-Datei
// (wie ProgressionNPCWork sie behält); beim Start werden die NPCs daraus wieder gespawnt.
package de.branotor.progressionapi.npc;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.persistence.PersistentDataType;

public class WorldNpcs implements NpcApi {

    private static final NamespacedKey NPC_ID = new NamespacedKey("progressionnpc", "npc_id");

    private final Map<Integer, Entity> npcs = new HashMap<>();
    private final File file;
    private final YamlConfiguration saved;
    private int lastId;

    /** Lädt die NPCs aus file und spawnt sie wieder */
    public WorldNpcs(File file) {
        this.file  = file;
        this.saved = YamlConfiguration.loadConfiguration(file);
        for (String key : saved.getKeys(false)) {
            int id = Integer.parseInt(key);
            spawn(id, saved.getString(key + ".name"), new Location(Bukkit.getWorld(saved.getString(key + ".world")),
                saved.getDouble(key + ".x"), saved.getDouble(key + ".y"), saved.getDouble(key + ".z")));
            lastId = Math.max(lastId, id);
        }
    }

    @Override
    public Optional<Integer> createNpc(String name, Location location) {
        if (location.getWorld() == null) return Optional.empty();
        spawn(++lastId, name, location);
        saved.set(lastId + ".name", name);
        saved.set(lastId + ".world", location.getWorld().getName());
        saved.set(lastId + ".x", location.getX());
        saved.set(lastId + ".y", location.getY());
        saved.set(lastId + ".z", location.getZ());
        save();
        return Optional.of(lastId);
    }

    private void spawn(int id, String name, Location location) {
        Entity entity = location.getWorld().spawnEntity(location, name);
        entity.getPersistentDataContainer().set(NPC_ID, PersistentDataType.INTEGER, id);
        npcs.put(id, entity);
    }

    @Override
    public Optional<Entity> getEntityByNpcId(int npcId) { return Optional.ofNullable(npcs.get(npcId)); }

    @Override
    public boolean removeNpc(int npcId) {
        Entity entity = npcs.remove(npcId);
        if (entity == null) return false;
        entity.getWorld().removeEntity(entity);
        saved.set(String.valueOf(npcId), null);
        save();
        return true;
    }

    private void save() {
        try {
            saved.save(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
