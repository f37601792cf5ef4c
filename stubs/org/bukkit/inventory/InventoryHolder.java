// Stand-in for the Spigot API's InventoryHolder.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
