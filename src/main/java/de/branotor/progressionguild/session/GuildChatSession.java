package de.branotor.progressionguild.session;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Verwaltet offene Chat-Sessions für Freitexteingabe
 * (z. B. Spielername beim Einladen / Kicken).
 *
 * Muster: Spieler wird in einen "Wartemodus" versetzt.
 * Der nächste Chat-Text wird abgefangen und via Callback verarbeitet.
 */
public class GuildChatSession {

    public enum Type { INVITE, KICK, WITHDRAW }

    public record Session(Type type, Consumer<String> callback) {}

    /**
     * A concurrent map is used because sessions are consumed on the async chat thread. Each player
     * holds at most one session, and opening a new one replaces the old one.
     */
    private final Map<UUID, Session> pending = new ConcurrentHashMap<>();

    public void openSession(UUID playerUuid, Type type, Consumer<String> callback) {
        pending.put(playerUuid, new Session(type, callback));
    }

    /**
     * Removes and returns the session. Returns null if none is open.
     */
    public Session consumeSession(UUID playerUuid) {
        return pending.remove(playerUuid);
    }

    public boolean hasSession(UUID playerUuid) {
        return pending.containsKey(playerUuid);
    }

    public void cancelSession(UUID playerUuid) {
        pending.remove(playerUuid);
    }
}
