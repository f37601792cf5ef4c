// Stand-in for the MythicMobs plug-in (MythicBukkit): the mob types come from plugins/MythicMobs/Mobs/*.yml.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.mobs.MobExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.plugin.java.JavaPlugin;

public class MythicBukkit extends JavaPlugin {
    private static MythicBukkit instance;
    private final MobExecutor mobManager = new MobExecutor(this);
    private final BukkitAPIHelper apiHelper = new BukkitAPIHelper(mobManager);

    public MythicBukkit() {
        instance = this;
    }

    public static MythicBukkit inst() {
        return instance;
    }

    // Like MythicMobs on its first start, writes an example mob file when the Mobs folder is absent
    @Override
    public void onEnable() {
        File mobs = new File(getDataFolder(), "Mobs");
        if (mobs.exists()) return;
        try {
            mobs.mkdirs();
            Files.writeString(new File(mobs, "ExampleMobs.yml").toPath(), "RitualBoss:\n  Type: ZOMBIE\n");
        } catch (IOException e) {
            getLogger().warning("Could not write the example mobs: " + e.getMessage());
        }
    }

    public MobExecutor getMobManager() { return mobManager; }
    public BukkitAPIHelper getAPIHelper() { return apiHelper; }
}
