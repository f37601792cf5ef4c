/*
 * Plugin entry point: on enable it builds the config, ritual, animation, spawner and edit-session
 * managers, then wires the admin command and two event listeners to them. Handlers reach the
 * shared managers through this instance's getters. Disable and reload both remove spawner displays
 * before the other steps.
 */
package com.rendazo.ultrarituals;

import com.rendazo.ultrarituals.commands.RitualCommand;
import com.rendazo.ultrarituals.config.ConfigManager;
import com.rendazo.ultrarituals.hooks.UltraRitualsExpansion;
import com.rendazo.ultrarituals.listeners.BossListener;
import com.rendazo.ultrarituals.listeners.BoxListener;
import com.rendazo.ultrarituals.ritual.AnimationManager;
import com.rendazo.ultrarituals.ritual.EditSessionManager;
import com.rendazo.ultrarituals.ritual.RitualManager;
import com.rendazo.ultrarituals.ritual.SpawnerManager;

import org.bukkit.plugin.java.JavaPlugin;

public class UltraRituals extends JavaPlugin {

    private RitualManager ritualManager;
    private SpawnerManager spawnerManager;
    private AnimationManager animationManager;
    private EditSessionManager editSessionManager;
    private ConfigManager configManager;

    @Override
    public void onEnable() {
        // Managers are built in this fixed order, each given this plugin instance; the command and
        // listeners are registered only after every field is set.
        this.configManager = new ConfigManager(this);
        this.ritualManager = new RitualManager(this);
        this.animationManager = new AnimationManager(this);
        this.spawnerManager = new SpawnerManager(this);
        this.editSessionManager = new EditSessionManager();

        getCommand("ultrarituals").setExecutor(new RitualCommand(this));
        getServer().getPluginManager().registerEvents(new BoxListener(this), this);
        getServer().getPluginManager().registerEvents(new BossListener(this), this);

        // The placeholder expansion is registered only when PlaceholderAPI is loaded, so the
        // plugin still enables without it.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new UltraRitualsExpansion(this).register();
            getLogger().info("PlaceholderAPI integration registered!");
        }

        getLogger().info("UltraRituals has been enabled!");
    }

    @Override
    public void onDisable() {
        // spawnerManager is still null if onEnable stopped before creating it, and this guard
        // keeps shutdown from throwing in that case.
        if (spawnerManager != null) {
            spawnerManager.removeAllDisplays();
            spawnerManager.saveSpawners();
        }
        getLogger().info("UltraRituals has been disabled!");
    }

    public RitualManager getRitualManager() {
        return ritualManager;
    }

    public SpawnerManager getSpawnerManager() {
        return spawnerManager;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public EditSessionManager getEditSessionManager() {
        return editSessionManager;
    }

    public AnimationManager getAnimationManager() {
        return animationManager;
    }

    public void reloadPlugin() {
        // Displays are removed first, then config, animations, rituals and spawners reload in that
        // order, so ritual ids exist before altar boxes registered against them are loaded.
        spawnerManager.removeAllDisplays();
        configManager.reload();
        animationManager.loadAnimations();
        ritualManager.loadRituals();
        spawnerManager.loadSpawners();
    }
}
