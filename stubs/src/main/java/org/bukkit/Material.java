// Stand-in für die Paper-API: die Block- und Item-Typen, die Plugin und Stand-in-Server nutzen.
package org.bukkit;

public enum Material {
    AIR, STONE, LODESTONE, CHEST, STONE_SLAB, WRITTEN_BOOK, GOLD_NUGGET
}
