package de.branotor.progressionguild.guild;

/**
 * Gilden-Ränge mit Berechtigungsstufen.
 * Niedrigere priority = mehr Rechte.
 */
public enum GuildRank {

    /**
     * A lower priority means more rights; isAtLeast depends on this order.
     */
    LEADER(0),
    OFFICER(1),
    MEMBER(2);

    private final int priority;

    GuildRank(int priority) {
        this.priority = priority;
    }

    public int getPriority() { return priority; }

    /** Gibt true zurück wenn dieser Rang mindestens so hoch ist wie required */
    public boolean isAtLeast(GuildRank required) {
        // Example: LEADER(0).isAtLeast(OFFICER(1)) is true, MEMBER(2).isAtLeast(OFFICER(1)) is
        // false.
        return this.priority <= required.priority;
    }

    public static GuildRank fromString(String s) {
        try {
            // Unknown rank names fall back to MEMBER; a null string throws NullPointerException,
            // which is not caught.
            return valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            return MEMBER;
        }
    }
}
