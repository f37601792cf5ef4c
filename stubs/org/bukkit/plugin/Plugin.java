// Stand-in for the Spigot API's Plugin interface.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    void onEnable();
    void onDisable();
}
