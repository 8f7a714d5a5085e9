// Stand-in für die Paper-API: ein Ereignis; was ein Handler abbricht, geschieht nicht.
package org.bukkit.event;

public abstract class Event {

    private boolean cancelled;

    public boolean isCancelled()              { return cancelled; }
    public void setCancelled(boolean cancel)  { this.cancelled = cancel; }
}
