// Stand-in for the Spigot API's ItemDisplay: a public class, since SpawnerManager calls its setters by reflection.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

import standin.StandInEntity;

public class ItemDisplay extends StandInEntity.DisplayEntity {
    private ItemStack itemStack;

    public ItemDisplay(Location location) {
        super(EntityType.ITEM_DISPLAY, location);
    }

    public ItemStack getItemStack() { return itemStack; }
    public void setItemStack(ItemStack itemStack) { this.itemStack = itemStack == null ? null : itemStack.clone(); }
}
