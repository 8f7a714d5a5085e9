// Stand-in für die Paper-API: Zustand eines Blocks (hier nur Truhen).
package org.bukkit.block;

public interface BlockState {}
