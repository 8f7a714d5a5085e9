package de.branotor.progressionguild.house;

import java.util.UUID;

import org.bukkit.Location;

/**
 * Gespeicherte Daten eines Gildenhauses.
 */
public class GuildHouseData {

    private final UUID     houseId;
    private final UUID     guildId;
    private final Location anchorLocation;    // Block an dem der Admin den Anker platziert hat

    /** Position des NPCs der Vorteile zeigt */
    private Location infoNpcLocation;
    /** ProgressionNPCWork NPC-ID für den Info-NPC (-1 = noch nicht gespawnt) */
    private int infoNpcId = -1;

    /** Name der Welt, in der der Anker liegt */
    private String worldName;

    public GuildHouseData(UUID guildId, Location anchorLocation) {
        // Creates a new house id; the anchor is cloned so later changes to the caller's Location
        // do not affect it.
        this.houseId        = UUID.randomUUID();
        this.guildId        = guildId;
        this.anchorLocation = anchorLocation.clone();
        // Falls back to the name "world" when the location has no world.
        this.worldName      = anchorLocation.getWorld() != null
                              ? anchorLocation.getWorld().getName() : "world";
    }

    public GuildHouseData(UUID houseId, UUID guildId, Location anchorLocation,
                          String worldName) {
        // This constructor takes the given id, stores the Location as passed without cloning, and
        // leaves the NPC fields at their defaults.
        this.houseId        = houseId;
        this.guildId        = guildId;
        this.anchorLocation = anchorLocation;
        this.worldName      = worldName;
    }

    // ─── Getter/Setter ───────────────────────────────────────────────────────

    public UUID     getHouseId()         { return houseId; }
    public UUID     getGuildId()         { return guildId; }
    /**
     * Returns a copy so callers cannot move the stored anchor.
     */
    public Location getAnchorLocation()  { return anchorLocation.clone(); }
    public Location getInfoNpcLocation() { return infoNpcLocation; }
    public int      getInfoNpcId()       { return infoNpcId; }
    public String   getWorldName()       { return worldName; }

    /**
     * Stores a copy; null clears the location.
     */
    public void setInfoNpcLocation(Location loc)     { this.infoNpcLocation = loc != null ? loc.clone() : null; }
    public void setInfoNpcId(int id)                 { this.infoNpcId = id; }

}
