// Stand-in for the Spigot API's Entity interface; standin.StandInEntity implements it.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public interface Entity {
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location location);
    void remove();
    void setPersistent(boolean persistent);
    boolean isPersistent();
    PersistentDataContainer getPersistentDataContainer();
}
