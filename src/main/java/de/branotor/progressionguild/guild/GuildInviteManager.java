/*
 * Tracks guild invitations in memory, with at most one pending invite per invited player. Each
 * invite expires through a 30-second scheduler task unless accept, deny or cleanup removes it
 * first. The pending and timeouts maps share the invitee UUID as key and are kept in step: each
 * path that drops an invite also cancels its task.
 */
package de.branotor.progressionguild.guild;

import de.branotor.progressionguild.Main;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class GuildInviteManager {

    // inviteeUUID → PendingInvite(inviterUUID, guildId)
    public record PendingInvite(UUID inviterUuid, UUID guildId) {}

    private final Map<UUID, PendingInvite> pending = new HashMap<>();
    private final Map<UUID, BukkitTask>    timeouts = new HashMap<>();
    private final Main plugin;

    public GuildInviteManager(Main plugin) {
        this.plugin = plugin;
    }

    public boolean invite(Player inviter, Player target, UUID guildId) {
        // A second invite to the same player is refused rather than replacing the first, so the
        // running timeout stays tied to a single invite.
        if (pending.containsKey(target.getUniqueId())) return false;

        pending.put(target.getUniqueId(), new PendingInvite(inviter.getUniqueId(), guildId));

        // 30-Sekunden-Timeout (30 * 20 = 600 ticks)
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The remove result decides whether anyone is told, so players are only notified when
            // the invite was still pending at expiry.
            if (pending.remove(target.getUniqueId()) != null) {
                timeouts.remove(target.getUniqueId());
                Player onlineTarget = Bukkit.getPlayer(target.getUniqueId());
                Player onlineInviter = Bukkit.getPlayer(inviter.getUniqueId());
                if (onlineTarget != null) onlineTarget.sendMessage(plugin.config().getMsg("invite-expired"));
                if (onlineInviter != null) onlineInviter.sendMessage(plugin.config().getMsg("invite-expired-inviter")
                    .replace("%player%", target.getName()));
            }
        }, 600L);

        timeouts.put(target.getUniqueId(), task);
        return true;
    }

    public boolean hasPending(UUID uuid) {
        return pending.containsKey(uuid);
    }

    /** Gibt die Einladung zurück und entfernt sie */
    public PendingInvite accept(UUID uuid) {
        // Returns null when no invite is pending for this player; the timeout is cancelled either
        // way.
        PendingInvite invite = pending.remove(uuid);
        cancelTimeout(uuid);
        return invite;
    }

    public void deny(UUID uuid) {
        pending.remove(uuid);
        cancelTimeout(uuid);
    }

    /** Entfernt eingehende und ausgehende Einladungen des Spielers */
    public void cleanup(UUID uuid) {
        pending.remove(uuid);
        cancelTimeout(uuid);
        // Auch ausgehende Einladungen des Spielers entfernen
        pending.entrySet().removeIf(e -> {
            // Outgoing invites are keyed by their invitee, so each matching entry's timeout is
            // cancelled under that key.
            if (e.getValue().inviterUuid().equals(uuid)) {
                cancelTimeout(e.getKey());
                return true;
            }
            return false;
        });
    }

    private void cancelTimeout(UUID uuid) {
        BukkitTask t = timeouts.remove(uuid);
        if (t != null) t.cancel();
    }
}
