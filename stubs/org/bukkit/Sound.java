// Stand-in for the Spigot API's Sound: the sounds that UltraRituals, its animations and the README name.
package org.bukkit;

public enum Sound {
    BLOCK_AMETHYST_BLOCK_CHIME, BLOCK_BEACON_ACTIVATE, ENTITY_WITHER_SPAWN, ENTITY_WITHER_DEATH, ENTITY_ENDER_DRAGON_GROWL
}
