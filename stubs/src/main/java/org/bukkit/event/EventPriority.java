// Stand-in für die Paper-API: Handler laufen in dieser Reihenfolge.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
