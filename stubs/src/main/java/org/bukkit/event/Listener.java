// Stand-in für die Paper-API.
package org.bukkit.event;

public interface Listener {}
