/*
 * Holds one guild in memory: its fixed id, name and founding time, the current leader, level and
 * XP, a map from player UUID to rank, a bank and a list of houses. Both constructors enter the
 * leader in the map as LEADER. transferLeadership updates the leader field and the map together,
 * while the other setters write single fields or entries without checks.
 */
package de.branotor.progressionguild.guild;

import de.branotor.progressionguild.bank.GuildBank;
import de.branotor.progressionguild.house.GuildHouseData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Daten einer Gilde: Mitglieder mit Rang, Level/XP, Gildenbank und Gildenhäuser.
 */
public class GuildData {

    private final UUID   guildId;
    private final String name;
    private final long   createdAt;
    private UUID   leader;
    private int    level = 1;
    private double xp;

    /**
     * Insertion order is kept, so getMembers and getOnlineMembers list members in the order they
     * were added. A put on an existing UUID changes its rank but not its place.
     */
    private final Map<UUID, GuildRank>   members = new LinkedHashMap<>();  // playerUUID → Rang
    private final GuildBank              bank    = new GuildBank();
    private final List<GuildHouseData>   houses  = new ArrayList<>();

    /** Neue Gilde, gegründet jetzt */
    public GuildData(UUID guildId, String name, UUID leader) {
        // Stamps the guild with the current epoch milliseconds.
        this(guildId, name, leader, System.currentTimeMillis());
    }

    public GuildData(UUID guildId, String name, UUID leader, long createdAt) {
        this.guildId   = guildId;
        this.name      = name;
        this.leader    = leader;
        this.createdAt = createdAt;
        members.put(leader, GuildRank.LEADER);   // Gründer ist Mitglied
    }

    // ─── Mitglieder ──────────────────────────────────────────────────────────

    public void addMember(UUID uuid, GuildRank rank)  { members.put(uuid, rank); }
    public void removeMember(UUID uuid)               { members.remove(uuid); }
    /**
     * Same as addMember: an unknown UUID becomes a member with that rank.
     */
    public void setRank(UUID uuid, GuildRank rank)    { members.put(uuid, rank); }

    /** Rang des Spielers, null wenn er kein Mitglied ist */
    public GuildRank getRank(UUID uuid)               { return members.get(uuid); }
    public boolean   isMember(UUID uuid)              { return members.containsKey(uuid); }
    /**
     * Compares against the leader field only, so a rank set to LEADER through setRank does not
     * make a player leader here.
     */
    public boolean   isLeader(UUID uuid)              { return leader.equals(uuid); }
    public int       getMemberCount()                 { return members.size(); }
    public Map<UUID, GuildRank> getMembers()          { return Collections.unmodifiableMap(members); }

    /** Neuer Leiter bekommt LEADER, der alte bleibt als Offizier in der Gilde */
    public void transferLeadership(UUID newLeader) {
        // The old leader is demoted before the new one is set. If newLeader is already the leader,
        // the last put restores LEADER; a newLeader who is not yet a member is added to the map.
        members.put(leader, GuildRank.OFFICER);
        leader = newLeader;
        members.put(newLeader, GuildRank.LEADER);
    }

    /** Mitglieder, die gerade online sind */
    public List<Player> getOnlineMembers() {
        // Bukkit.getPlayer gives null for players who are not online, so the filter drops them;
        // the result is unmodifiable and in member order.
        return members.keySet().stream().map(Bukkit::getPlayer).filter(Objects::nonNull).toList();
    }

    // ─── Häuser ──────────────────────────────────────────────────────────────

    public void addHouse(GuildHouseData house)        { houses.add(house); }
    public List<GuildHouseData> getHouses()           { return Collections.unmodifiableList(houses); }
    public int  getHouseCount()                       { return houses.size(); }

    // ─── Getter/Setter ───────────────────────────────────────────────────────

    public UUID      getGuildId()                     { return guildId; }
    public String    getName()                        { return name; }
    public UUID      getLeader()                      { return leader; }
    public long      getCreatedAt()                   { return createdAt; }
    public int       getLevel()                       { return level; }
    public double    getXp()                          { return xp; }
    public GuildBank getBank()                        { return bank; }

    public void setLevel(int level)                   { this.level = level; }
    public void setXp(double xp)                      { this.xp = xp; }
    /**
     * Only sums, e.g. 40.0 plus 15.5 gives 55.5; level is never raised here.
     */
    public void addXp(double amount)                  { this.xp += amount; }
}
