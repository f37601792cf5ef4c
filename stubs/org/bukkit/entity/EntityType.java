// Stand-in for the Spigot API's EntityType.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM_DISPLAY, BLOCK_DISPLAY, ZOMBIE, WITHER_SKELETON
}
