// Stand-in for the Spigot API's JavaPlugin: the stand-in server hands it its name, data folder and plugin.yml commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private Logger logger;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    // Called by the stand-in server as it loads the plug-in
    public final void init(Server server, String name, File dataFolder, Logger logger, Iterable<String> commandNames) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = logger;
        for (String command : commandNames) commands.put(command.toLowerCase(), new PluginCommand(command));
    }

    @Override public String getName() { return name; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public Server getServer() { return server; }
    @Override public void onEnable() {}
    @Override public void onDisable() {}

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    // Copies a resource of the plug-in's jar (here its classpath) into the data folder
    public void saveResource(String resourcePath, boolean replace) {
        File out = new File(dataFolder, resourcePath);
        // Keeps the existing file without a log line, whereas Bukkit logs a warning.
        if (out.exists() && !replace) return;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath());
        } catch (IOException e) {
            logger.severe("Could not save " + out.getName() + ": " + e.getMessage());
        }
    }
}
