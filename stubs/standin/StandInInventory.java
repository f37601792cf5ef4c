// Stand-in for an inventory: a menu made by createInventory, or a player's own (slot 0 is the main hand).
package standin;

import org.bukkit.Material;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandInInventory implements PlayerInventory, InventoryView {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] items;

    public StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public String getTitle() { return title; }
    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int slot) { return items[slot]; }
    @Override public void setItem(int slot, ItemStack item) { items[slot] = item; }
    @Override public InventoryHolder getHolder() { return holder; }

    @Override
    public ItemStack getItemInMainHand() {
        // This stub always reads slot 0, while Bukkit reads the held slot from getHeldItemSlot,
        // any of 0 to 8.
        return items[0] != null ? items[0] : new ItemStack(Material.AIR);
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        items[0] = item;
    }
}
