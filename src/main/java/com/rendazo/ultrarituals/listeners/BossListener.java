/*
 * Checks each entity death against the tracked boss of every ritual. On the first match it starts
 * that ritual's cooldown, clears the boss, plays death sounds, saves ritual data and runs the
 * completion commands with the killer.
 */
package com.rendazo.ultrarituals.listeners;

import com.rendazo.ultrarituals.UltraRituals;
import com.rendazo.ultrarituals.ritual.Ritual;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

public class BossListener implements Listener {
    private final UltraRituals plugin;

    public BossListener(UltraRituals plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBossDeath(EntityDeathEvent event) {
        UUID deadId = event.getEntity().getUniqueId();
        for (Ritual ritual : plugin.getRitualManager().getRituals().values()) {
            if (ritual.getActiveBossId() != null && ritual.getActiveBossId().equals(deadId)) {
                int cooldownSeconds = ritual.getCooldown();
                // A ritual cooldown of -1 means use the global ritual.cooldown setting, which
                // defaults to 30 seconds.
                if (cooldownSeconds == -1) {
                    cooldownSeconds = plugin.getConfigManager().getConfig()
                            .getInt("ritual.cooldown", 30);
                }
                // The 1000L literal makes the product long, so large cooldowns do not overflow as
                // int milliseconds.
                ritual.setCooldownUntil(System.currentTimeMillis() + (cooldownSeconds * 1000L));
                ritual.setActiveBossId(null);

                // Play death sounds
                if (!ritual.getAltars().isEmpty()) {
                    // Sounds play at the spawn location when set, otherwise at the first altar;
                    // with no altars, no sound plays.
                    Location soundLoc = ritual.getSpawnLocation() != null ? ritual.getSpawnLocation() : ritual.getAltars().get(0).getLocation();
                    plugin.getSpawnerManager().playSoundList(soundLoc, ritual.getDeathSounds());
                }

                plugin.getRitualManager().saveRitualData();
                // getKiller returns null when no player got the kill.
                plugin.getSpawnerManager().executeCompletionCommands(ritual, event.getEntity().getKiller());
                break;
            }
        }
    }
}
