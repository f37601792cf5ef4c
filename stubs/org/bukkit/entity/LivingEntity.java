// Stand-in for the Spigot API's LivingEntity.
package org.bukkit.entity;

public interface LivingEntity extends Entity {
    Player getKiller();
}
