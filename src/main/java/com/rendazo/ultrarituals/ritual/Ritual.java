/*
 * Models one ritual, keeping two kinds of data side by side. The definition covers its id, display
 * and mob names, spawn point, timing overrides, altars, sound lists, message sets and command
 * lists. The runtime state is a cooldown deadline and a boss UUID. Each list and message set is
 * created once and returned directly by its getter, so loaders and editors change a ritual by
 * adding to or clearing those returned collections rather than through setters. RitualManager
 * fills the definition from rituals/<id>.yml and writes the deadline and boss id to a separate
 * data file.
 */
package com.rendazo.ultrarituals.ritual;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;

public class Ritual {
    private final String id;
    private String displayName;
    private String mobName;
    private Location spawnLocation;
    private int cooldown = -1; // -1: use config.yml's ritual.cooldown
    private int spawnDelay = -1; // -1: use config.yml's ritual.spawn_delay
    /**
     * Deadline in milliseconds since the epoch. The default of 0 lies in the past, so a new ritual
     * is never on cooldown, while setting it to now plus 30000 gives 30 seconds of cooldown.
     */
    private long cooldownUntil;
    private UUID activeBossId;
    private double messageRadius = 50;
    private final List<RitualBox> altars = new ArrayList<>();

    // Sound entries: SOUND[:volume[:pitch[:delayTicks]]]
    private final List<String> altarFilledSounds = new ArrayList<>();
    private final List<String> ritualActivatedSounds = new ArrayList<>();
    private final List<String> summoningStartedSounds = new ArrayList<>();
    private final List<String> spawnSounds = new ArrayList<>();
    private final List<String> deathSounds = new ArrayList<>();
    private final List<String> resetSounds = new ArrayList<>();

    private final MessageSet altarActivationMessages = new MessageSet();
    private final MessageSet ritualActivationMessages = new MessageSet();

    // Entries: "console_command: ...", "command: ...", "delay <seconds>"
    private final List<String> activationCommands = new ArrayList<>();
    private final List<String> completionCommands = new ArrayList<>();

    public Ritual(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    /**
     * With no display name set this returns the id, and saveRitual stores that result, so an
     * unnamed ritual is written with its id as display_name.
     */
    public String getDisplayName() { return displayName != null ? displayName : id; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getMobName() { return mobName; }
    public void setMobName(String mobName) { this.mobName = mobName; }
    public Location getSpawnLocation() { return spawnLocation; }
    public void setSpawnLocation(Location spawnLocation) { this.spawnLocation = spawnLocation; }
    public int getCooldown() { return cooldown; }
    public void setCooldown(int cooldown) { this.cooldown = cooldown; }
    public int getSpawnDelay() { return spawnDelay; }
    public void setSpawnDelay(int spawnDelay) { this.spawnDelay = spawnDelay; }
    public long getCooldownUntil() { return cooldownUntil; }
    public void setCooldownUntil(long cooldownUntil) { this.cooldownUntil = cooldownUntil; }
    public boolean isOnCooldown() { return System.currentTimeMillis() < cooldownUntil; }
    public UUID getActiveBossId() { return activeBossId; }
    public void setActiveBossId(UUID activeBossId) { this.activeBossId = activeBossId; }
    /**
     * Needs both a recorded id and an entity the server can still find by it. Once
     * Bukkit.getEntity returns null this reports false, even though the id stays set.
     */
    public boolean isBossAlive() { return activeBossId != null && Bukkit.getEntity(activeBossId) != null; }
    public double getMessageRadius() { return messageRadius; }
    public void setMessageRadius(double messageRadius) { this.messageRadius = messageRadius; }

    public List<RitualBox> getAltars() { return altars; }

    /**
     * RitualBox does not override equals, so contains compares by identity and two boxes at the
     * same location are both kept.
     */
    public void addAltar(RitualBox box) {
        if (!altars.contains(box)) altars.add(box);
    }

    /**
     * Builds a new list in altar order on each call, so changing it does not touch the altars.
     */
    public List<Location> getAltarLocations() {
        List<Location> locations = new ArrayList<>();
        for (RitualBox box : altars) locations.add(box.getLocation());
        return locations;
    }

    public List<String> getAltarFilledSounds() { return altarFilledSounds; }
    public List<String> getRitualActivatedSounds() { return ritualActivatedSounds; }
    public List<String> getSummoningStartedSounds() { return summoningStartedSounds; }
    public List<String> getSpawnSounds() { return spawnSounds; }
    public List<String> getDeathSounds() { return deathSounds; }
    public List<String> getResetSounds() { return resetSounds; }
    public MessageSet getAltarActivationMessages() { return altarActivationMessages; }
    public MessageSet getRitualActivationMessages() { return ritualActivationMessages; }
    public List<String> getActivationCommands() { return activationCommands; }
    public List<String> getCompletionCommands() { return completionCommands; }

    // Title, subtitle, action bar and chat lines shown to players near the ritual
    public static class MessageSet {
        /**
         * Empty strings, not null, are the defaults, matching the defaults RitualManager passes
         * when a key is absent.
         */
        private String title = "";
        private String subtitle = "";
        private String actionBar = "";
        private final List<String> chat = new ArrayList<>();

        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public String getSubtitle() { return subtitle; }
        public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
        public String getActionBar() { return actionBar; }
        public void setActionBar(String actionBar) { this.actionBar = actionBar; }
        public List<String> getChat() { return chat; }
    }
}
