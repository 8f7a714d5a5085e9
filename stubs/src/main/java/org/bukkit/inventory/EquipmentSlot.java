// Stand-in für die Paper-API.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND }
