// Stand-in for MythicMobs' BukkitAPIHelper: spawns a living entity of a defined mob in the stand-in world.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.mobs.MobExecutor;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

import standin.StandInEntity;
import standin.StandInWorld;

public class BukkitAPIHelper {
    private final MobExecutor mobManager;

    BukkitAPIHelper(MobExecutor mobManager) {
        this.mobManager = mobManager;
    }

    public Entity spawnMythicMob(String name, Location location) {
        String type = mobManager.getMobType(name);
        if (type == null) throw new IllegalArgumentException("Invalid mob type: " + name);
        return ((StandInWorld) location.getWorld()).addEntity(new StandInEntity.Mob(EntityType.valueOf(type), location.clone(), name));
    }
}
