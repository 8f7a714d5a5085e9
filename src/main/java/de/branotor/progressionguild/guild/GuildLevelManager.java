package de.branotor.progressionguild.guild;

import de.branotor.progressionguild.Main;

/**
 * Verwaltet Gilden-XP und Gilden-Levels.
 */
public class GuildLevelManager {

    private final Main plugin;

    public GuildLevelManager(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * Fügt XP zur Gilde hinzu und prüft auf Level-Up.
     * @return true wenn ein Level-Up stattgefunden hat
     */
    public boolean addXp(GuildData guild, double amount) {
        // Zero or negative amounts change nothing and skip the save.
        if (amount <= 0) return false;
        int maxLevel = plugin.config().getGuildMaxLevel();
        // At max level XP is not stored at all, so it cannot build up.
        if (guild.getLevel() >= maxLevel) return false;

        guild.addXp(amount);
        boolean leveledUp = false;

        // Potentiell mehrere Level auf einmal
        while (guild.getLevel() < maxLevel) {
            // Every level needs the same configured amount. Example: 1000 per level, 0 XP at level
            // 1, adding 2500 gives level 3 with 500 XP left.
            double needed = xpForLevel(guild.getLevel());
            if (guild.getXp() < needed) break;
            // XP above the threshold carries over to the next level instead of being reset.
            guild.setXp(guild.getXp() - needed);
            guild.setLevel(guild.getLevel() + 1);
            leveledUp = true;
            onLevelUp(guild);
        }

        // Saved once after all level-ups, not once per level.
        plugin.storage().saveGuild(guild);
        return leveledUp;
    }

    /** XP die für ein bestimmtes Level benötigt werden */
    public double xpForLevel(int currentLevel) {
        return plugin.config().getGuildXpPerLevel();
    }

    /** Gibt die maximale Anzahl Gildenhäuser für ein bestimmtes Level zurück */
    public int getMaxHousesForLevel(int level) {
        // Counts the gates at or below the level. Example: gates 1, 5, 10 and level 6 give 2
        // houses.
        int max = 0;
        for (int gate : plugin.config().getHouseGates()) {
            if (level >= gate) max++;
        }
        return max;
    }

    /**
     * Gibt das Level zurück das als nächstes ein Gildenhaus freischaltet.
     * @return Level oder -1 wenn alle bereits freigeschaltet sind
     */
    public int nextHouseUnlockLevel(int currentLevel) {
        // Returns the first gate in list order above currentLevel; this is the next unlock only if
        // the gates are listed in ascending order.
        for (int gate : plugin.config().getHouseGates()) {
            if (currentLevel < gate) return gate;
        }
        return -1;
    }

    private void onLevelUp(GuildData guild) {
        // Benachrichtige alle Mitglieder
        String msg = plugin.config().getMsg("guild-level-up")
            .replace("%level%", String.valueOf(guild.getLevel()))
            .replace("%guild%", guild.getName());
        guild.getOnlineMembers().forEach(p -> p.sendMessage(msg));

        // Neue Gildenhäuser freigeschaltet?
        int newMaxHouses = getMaxHousesForLevel(guild.getLevel());
        // Comparing with the previous level shows a house gate was crossed by exactly this
        // level-up. Because the loop calls this once per level, each unlock gets its own message.
        if (newMaxHouses > getMaxHousesForLevel(guild.getLevel() - 1)) {
            String houseMsg = plugin.config().getMsg("guild-house-unlocked")
                .replace("%count%", String.valueOf(newMaxHouses))
                .replace("%guild%", guild.getName());
            guild.getOnlineMembers().forEach(p -> p.sendMessage(houseMsg));
        }
    }
}
