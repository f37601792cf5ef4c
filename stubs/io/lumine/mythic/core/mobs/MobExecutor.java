// Stand-in for MythicMobs' mob manager: each top-level key of plugins/MythicMobs/Mobs/*.yml names a mob type.
package io.lumine.mythic.core.mobs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class MobExecutor {
    private final Plugin plugin;

    public MobExecutor(Plugin plugin) {
        this.plugin = plugin;
    }

    public Collection<String> getMobNames() {
        List<String> names = new ArrayList<>();
        for (YamlConfiguration file : getMobFiles()) names.addAll(file.getKeys(false));
        return names;
    }

    // The entity type of a mob ("Type", ZOMBIE when left out), or null for an unknown mob
    public String getMobType(String name) {
        for (YamlConfiguration file : getMobFiles()) {
            if (file.contains(name)) return file.getString(name + ".Type", "ZOMBIE").toUpperCase();
        }
        return null;
    }

    private List<YamlConfiguration> getMobFiles() {
        List<YamlConfiguration> files = new ArrayList<>();
        File[] found = new File(plugin.getDataFolder(), "Mobs").listFiles((d, name) -> name.endsWith(".yml"));
        if (found != null) for (File file : found) files.add(YamlConfiguration.loadConfiguration(file));
        return files;
    }
}
