// Stand-in for the Spigot API's PluginCommand: a command from plugin.yml, run by its executor; tab completion
// falls back to the executor when it is also a TabCompleter.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public final class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (executor instanceof TabCompleter completer) return completer.onTabComplete(sender, this, alias, args);
        // Gives an empty list, whereas Bukkit suggests online player names here.
        return new ArrayList<>();
    }
}
