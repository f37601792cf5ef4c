// Stand-in for the Spigot API's EntityType.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ITEM_DISPLAY, BLOCK_DISPLAY, ZOMBIE, SKELETON, WITHER_SKELETON, WITHER, BLAZE, HUSK, EVOKER
}
