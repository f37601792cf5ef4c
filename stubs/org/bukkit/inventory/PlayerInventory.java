// Stand-in for the Spigot API's PlayerInventory: slot 0 is the main hand.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    void setItemInMainHand(ItemStack item);
}
