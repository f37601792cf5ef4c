// Stand-in for the Spigot API's Inventory interface; standin.StandInInventory implements it.
package org.bukkit.inventory;

public interface Inventory {
    int getSize();
    ItemStack getItem(int slot);
    void setItem(int slot, ItemStack item);
    InventoryHolder getHolder();
}
