/*
 * Keeps every ritual in memory by id and moves them to and from YAML under the plugin's data
 * folder. Definitions live one per file in rituals/<id>.yml and are written by saveRitual.
 * Cooldown deadlines and active boss ids for all rituals share .data/ritual_data.yml, written by
 * saveRitualData. loadRituals, which the constructor calls, rebuilds the map from the definition
 * files first and only then lays the saved runtime state over those rituals. The keys saveRitual
 * writes are the ones loadRitual reads, so a save followed by a load restores the same settings.
 */
package com.rendazo.ultrarituals.ritual;

import com.rendazo.ultrarituals.UltraRituals;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.configuration.file.YamlConfiguration;

public class RitualManager {
    private final UltraRituals plugin;
    /**
     * Keyed by ritual id, which is the file name without .yml; as a HashMap it has no defined
     * iteration order, so the order in which rituals are loaded and saved is arbitrary.
     */
    private final Map<String, Ritual> rituals = new HashMap<>();

    public RitualManager(UltraRituals plugin) {
        this.plugin = plugin;
        // Loading in the constructor means getRitual and getRituals return the saved rituals as
        // soon as the manager exists.
        loadRituals();
    }

    public Map<String, Ritual> getRituals() {
        return rituals;
    }

    public Ritual getRitual(String id) {
        if (id == null) return null;
        return rituals.get(id);
    }

    // Reads every rituals/<id>.yml, then the saved cooldowns and bosses
    public void loadRituals() {
        // Clearing first drops rituals whose files were removed. Each Ritual is rebuilt as a new
        // object, so references taken before a reload no longer point into this map.
        rituals.clear();
        // listFiles returns null when the rituals folder is missing, which the null check turns
        // into an empty map rather than an exception.
        File[] files = new File(plugin.getDataFolder(), "rituals").listFiles((d, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                Ritual ritual = loadRitual(file.getName().replace(".yml", ""), YamlConfiguration.loadConfiguration(file));
                rituals.put(ritual.getId(), ritual);
            }
        }

        // Runtime state is read only after each definition is in the map, and only for ids that
        // have a file; data entries for any other id are ignored.
        YamlConfiguration data = YamlConfiguration.loadConfiguration(getDataFile());
        for (Ritual ritual : rituals.values()) {
            // A missing entry gives 0, a deadline already past, so the ritual starts off cooldown.
            ritual.setCooldownUntil(data.getLong(ritual.getId() + ".cooldown_until", 0L));
            String bossId = data.getString(ritual.getId() + ".active_boss");
            // UUID.fromString throws IllegalArgumentException on text not in UUID form, which
            // propagates out of loadRituals.
            if (bossId != null) ritual.setActiveBossId(UUID.fromString(bossId));
        }
    }

    private Ritual loadRitual(String id, YamlConfiguration config) {
        Ritual ritual = new Ritual(id);
        // Set only when the key exists, so without it the ritual shows its id through
        // getDisplayName.
        if (config.contains("display_name")) ritual.setDisplayName(config.getString("display_name"));
        ritual.setMobName(config.getString("mob"));
        ritual.setSpawnLocation(config.getLocation("spawn_location"));
        ritual.setCooldown(config.getInt("cooldown", -1));
        ritual.setSpawnDelay(config.getInt("spawn_delay", -1));
        ritual.setMessageRadius(config.getDouble("message_radius", 50));

        // getStringList gives an empty list for a missing key, so absent sound, command or chat
        // sections leave the ritual's lists empty.
        ritual.getAltarFilledSounds().addAll(config.getStringList("sounds.altar_filled"));
        ritual.getRitualActivatedSounds().addAll(config.getStringList("sounds.ritual_activated"));
        ritual.getSummoningStartedSounds().addAll(config.getStringList("sounds.summoning_started"));
        ritual.getSpawnSounds().addAll(config.getStringList("sounds.spawn"));
        ritual.getDeathSounds().addAll(config.getStringList("sounds.death"));
        ritual.getResetSounds().addAll(config.getStringList("sounds.reset"));

        loadMessageSet(config, "messages.altar_activation", ritual.getAltarActivationMessages());
        loadMessageSet(config, "messages.ritual_activation", ritual.getRitualActivationMessages());

        ritual.getActivationCommands().addAll(config.getStringList("commands.activation"));
        ritual.getCompletionCommands().addAll(config.getStringList("commands.completion"));

        if (config.contains("altars")) {
            for (String key : config.getConfigurationSection("altars").getKeys(false)) {
                String path = "altars." + key;
                Location loc = config.getLocation(path + ".location");
                if (loc == null) continue;
                RitualBox box = new RitualBox(loc, plugin);
                box.setRitualId(id);
                box.setRequiredItem(config.getItemStack(path + ".item"));
                box.setActivated(config.getBoolean(path + ".activated", false));
                box.setShowInsideDisplay(config.getBoolean(path + ".show_inside", true));
                box.setWaitingAnimationId(config.getString(path + ".waiting_animation"));
                box.setActivationAnimationId(config.getString(path + ".activation_animation"));
                box.setSummoningAnimationId(config.getString(path + ".summoning_animation"));
                box.setIdleAnimationId(config.getString(path + ".idle_animation"));
                // Each fallback is the box's current value, so a missing key keeps RitualBox's
                // default; for example, no scale key leaves 1.0.
                box.setDisplayScale(config.getDouble(path + ".scale", box.getDisplayScale()));
                box.setDisplayYOffset(config.getDouble(path + ".y_offset", box.getDisplayYOffset()));
                box.setRotationSpeed(config.getDouble(path + ".rotation_speed", box.getRotationSpeed()));
                box.setOscillationSpeed(config.getDouble(path + ".oscillation_speed", box.getOscillationSpeed()));
                box.setLightLevel(config.getInt(path + ".light", box.getLightLevel()));
                box.setUseCinematic(config.getBoolean(path + ".use_cinematic", box.isUseCinematic()));
                box.setShowParticles(config.getBoolean(path + ".show_particles", true));
                box.setShowIdleItem(config.getBoolean(path + ".show_idle_item", box.isShowIdleItem()));
                box.setActivationMode(config.getString(path + ".activation_mode", "DROP"));
                ritual.addAltar(box);
            }
        }
        return ritual;
    }

    private void loadMessageSet(YamlConfiguration config, String path, Ritual.MessageSet ms) {
        ms.setTitle(config.getString(path + ".title", ""));
        ms.setSubtitle(config.getString(path + ".subtitle", ""));
        ms.setActionBar(config.getString(path + ".action_bar", ""));
        ms.getChat().addAll(config.getStringList(path + ".chat"));
    }

    // Writes rituals/<id>.yml with every field, empty lists included
    public void saveRitual(Ritual ritual) {
        // The ritual is registered in the map before the file is written, so it stays available in
        // memory even when the write below fails.
        rituals.put(ritual.getId(), ritual);
        File dir = new File(plugin.getDataFolder(), "rituals");
        if (!dir.exists()) dir.mkdirs();

        YamlConfiguration config = new YamlConfiguration();
        config.set("display_name", ritual.getDisplayName());
        config.set("mob", ritual.getMobName());
        config.set("spawn_location", ritual.getSpawnLocation());
        config.set("cooldown", ritual.getCooldown());
        config.set("spawn_delay", ritual.getSpawnDelay());
        config.set("message_radius", ritual.getMessageRadius());

        config.set("sounds.altar_filled", ritual.getAltarFilledSounds());
        config.set("sounds.ritual_activated", ritual.getRitualActivatedSounds());
        config.set("sounds.summoning_started", ritual.getSummoningStartedSounds());
        config.set("sounds.spawn", ritual.getSpawnSounds());
        config.set("sounds.death", ritual.getDeathSounds());
        config.set("sounds.reset", ritual.getResetSounds());

        saveMessageSet(config, "messages.altar_activation", ritual.getAltarActivationMessages());
        saveMessageSet(config, "messages.ritual_activation", ritual.getRitualActivationMessages());

        config.set("commands.activation", ritual.getActivationCommands());
        config.set("commands.completion", ritual.getCompletionCommands());

        // Altar keys are renumbered altar_0, altar_1 and so on by list position, so keys from a
        // loaded file are not kept; a file with keys a and b is saved back as altar_0 and altar_1.
        int i = 0;
        for (RitualBox box : ritual.getAltars()) {
            String path = "altars.altar_" + i;
            config.set(path + ".location", box.getLocation());
            config.set(path + ".item", box.getRequiredItem());
            config.set(path + ".activated", box.isActivated());
            config.set(path + ".show_inside", box.isShowInsideDisplay());
            config.set(path + ".waiting_animation", box.getWaitingAnimationId());
            config.set(path + ".activation_animation", box.getActivationAnimationId());
            config.set(path + ".summoning_animation", box.getSummoningAnimationId());
            config.set(path + ".idle_animation", box.getIdleAnimationId());
            config.set(path + ".scale", box.getDisplayScale());
            config.set(path + ".y_offset", box.getDisplayYOffset());
            config.set(path + ".rotation_speed", box.getRotationSpeed());
            config.set(path + ".oscillation_speed", box.getOscillationSpeed());
            config.set(path + ".light", box.getLightLevel());
            config.set(path + ".use_cinematic", box.isUseCinematic());
            config.set(path + ".show_particles", box.isShowParticles());
            config.set(path + ".show_idle_item", box.isShowIdleItem());
            config.set(path + ".activation_mode", box.getActivationMode());
            i++;
        }

        // A failed write is only logged as a warning; the method returns normally and the caller
        // is not told.
        try {
            config.save(new File(dir, ritual.getId() + ".yml"));
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save ritual " + ritual.getId() + ": " + e.getMessage());
        }
    }

    private void saveMessageSet(YamlConfiguration config, String path, Ritual.MessageSet ms) {
        config.set(path + ".title", ms.getTitle());
        config.set(path + ".subtitle", ms.getSubtitle());
        config.set(path + ".action_bar", ms.getActionBar());
        config.set(path + ".chat", ms.getChat());
    }

    /**
     * The ritual's altars are not touched here. Its data entry stays in ritual_data.yml until
     * saveRitualData next rewrites that file from the map.
     */
    public void deleteRitual(String id) {
        rituals.remove(id);
        new File(plugin.getDataFolder(), "rituals/" + id + ".yml").delete();
    }

    // Cooldown ends and living bosses, kept in .data/ beside the orphaned altars
    public void saveRitualData() {
        // A fresh configuration means the file is rewritten holding only the rituals now in the
        // map, so entries for deleted rituals disappear.
        YamlConfiguration data = new YamlConfiguration();
        for (Ritual ritual : rituals.values()) {
            data.set(ritual.getId() + ".cooldown_until", ritual.getCooldownUntil());
            data.set(ritual.getId() + ".active_boss",
                    ritual.getActiveBossId() != null ? ritual.getActiveBossId().toString() : null);
        }
        try {
            getDataFile().getParentFile().mkdirs();
            data.save(getDataFile());
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save ritual data: " + e.getMessage());
        }
    }

    private File getDataFile() {
        return new File(plugin.getDataFolder(), ".data/ritual_data.yml");
    }

    /**
     * Turns the & marker into Minecraft's section-sign color code, so &cBig Boss becomes the same
     * text colored by code c.
     */
    public String format(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
