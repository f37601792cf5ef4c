/*
 * Loads messages.yml, guis.yml and config.yml from the plugin data folder and turns their entries
 * into color-translated text and GUI items. The constructor calls reload, so all three
 * configurations are set before any getter runs. reload swaps in new configuration objects, so one
 * fetched earlier through a getter keeps its old contents. Message and GUI lookups translate '&'
 * color codes through ChatColor, and fillInventory builds its panes from getGuiItem.
 */
package com.rendazo.ultrarituals.config;

import com.rendazo.ultrarituals.UltraRituals;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ConfigManager {
    private final UltraRituals plugin;
    private FileConfiguration messages;
    private FileConfiguration guis;
    private FileConfiguration config;

    public ConfigManager(UltraRituals plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        this.messages = loadFile("messages.yml");
        this.guis = loadFile("guis.yml");
        this.config = loadFile("config.yml");
    }

    /**
     * Copies the bundled resource of the same name only when the file is absent, so edited files
     * are not overwritten, then parses the file on disk.
     */
    private FileConfiguration loadFile(String name) {
        File file = new File(plugin.getDataFolder(), name);
        if (!file.exists()) {
            plugin.saveResource(name, false);
        }
        return YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The messages prefix is always prepended; a missing path yields the prefix alone, and a
     * missing prefix yields just the message.
     */
    public String getMessage(String path) {
        String msg = messages.getString(path, "");
        return ChatColor.translateAlternateColorCodes('&', messages.getString("prefix", "") + msg);
    }

    public String getRawMessage(String path) {
        return ChatColor.translateAlternateColorCodes('&', messages.getString(path, ""));
    }

    public FileConfiguration getGuiConfig() {
        return guis;
    }

    public FileConfiguration getConfig() {
        return config;
    }

    public ItemStack getGuiItem(String path) {
        // An unknown material name makes Material.valueOf throw IllegalArgumentException; only a
        // missing key falls back to BARRIER.
        Material mat = Material.valueOf(guis.getString(path + ".material", "BARRIER"));
        String name = ChatColor.translateAlternateColorCodes('&', guis.getString(path + ".name", " "));
        List<String> lore = guis.getStringList(path + ".lore").stream()
                .map(s -> ChatColor.translateAlternateColorCodes('&', s))
                .collect(Collectors.toList());

        ItemStack item = new ItemStack(mat);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(name);
            meta.setLore(lore);
            // Custom model data is applied only when the key exists, so items without it keep the
            // default model.
            if (guis.contains(path + ".custom_model_data")) {
                meta.setCustomModelData(guis.getInt(path + ".custom_model_data"));
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    public String getGuiTitle(String path) {
        return ChatColor.translateAlternateColorCodes('&', guis.getString(path + ".title", "Inventory"));
    }

    public int getGuiRows(String path) {
        return guis.getInt(path + ".rows", 3);
    }

    public void fillInventory(Inventory gui, String guiKey) {
        ItemStack filler = getGuiItem(guiKey + ".filler");
        ItemStack side = getGuiItem(guiKey + ".side");

        // Columns 0 and 8 get the side item and all others the filler; in a 27-slot inventory,
        // slots 0, 8, 9, 17, 18 and 26 are sides.
        for (int i = 0; i < gui.getSize(); i++) {
            int col = i % 9;

            if (col == 0 || col == 8) {
                gui.setItem(i, side);
            } else {
                gui.setItem(i, filler);
            }
        }
    }
}
