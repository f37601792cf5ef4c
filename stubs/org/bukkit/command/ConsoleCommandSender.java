// Stand-in for the Spigot API's ConsoleCommandSender: the server console, which holds every permission.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
