// Stand-in for the Spigot API's Server interface; standin.StandInServer implements it.
package org.bukkit;

import java.util.List;
import java.util.UUID;

import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    List<World> getWorlds();
    World getWorld(String name);
    Entity getEntity(UUID id);
    Inventory createInventory(InventoryHolder holder, int size, String title);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    ConsoleCommandSender getConsoleSender();
    BlockData createBlockData(String data);
}
