// Stand-in for the Spigot API's InventoryView: the menu a player has open.
package org.bukkit.inventory;

public interface InventoryView {
}
