// Stand-in for the Spigot API's Bukkit: static calls handed to the one running stand-in server.
package org.bukkit;

import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;

public final class Bukkit {
    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }
    /**
     * Replaces any earlier server; Spigot's setServer throws once one is set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static Entity getEntity(UUID id) { return server.getEntity(id); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static ConsoleCommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static BlockData createBlockData(String data) { return server.createBlockData(data); }
}
