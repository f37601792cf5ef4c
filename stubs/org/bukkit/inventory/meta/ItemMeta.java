// Stand-in for the Spigot API's ItemMeta interface; standin.StandInItemMeta implements it.
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta {
    boolean hasDisplayName();
    String getDisplayName();
    void setDisplayName(String name);
    boolean hasLore();
    List<String> getLore();
    void setLore(List<String> lore);
    void setCustomModelData(Integer data);
    PersistentDataContainer getPersistentDataContainer();
}
