// Stand-in for the Spigot API's InventoryClickEvent: a click on a slot of the open menu or of one's own inventory.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.CancellableEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends CancellableEvent {
    private final HumanEntity whoClicked;
    private final Inventory inventory;
    private final Inventory clickedInventory;
    private final int slot;
    private final boolean leftClick;

    public InventoryClickEvent(HumanEntity whoClicked, Inventory inventory, Inventory clickedInventory, int slot, boolean leftClick) {
        this.whoClicked = whoClicked;
        this.inventory = inventory;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.leftClick = leftClick;
    }

    public HumanEntity getWhoClicked() { return whoClicked; }
    public Inventory getInventory() { return inventory; }
    public Inventory getClickedInventory() { return clickedInventory; }
    public int getSlot() { return slot; }
    public boolean isLeftClick() { return leftClick; }
    public ItemStack getCurrentItem() { return clickedInventory == null ? null : clickedInventory.getItem(slot); }
}
