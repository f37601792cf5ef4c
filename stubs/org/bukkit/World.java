// Stand-in for the Spigot API's World interface; standin.StandInWorld implements it.
package org.bukkit;

import java.util.Collection;
import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public interface World {
    String getName();
    Block getBlockAt(int x, int y, int z);
    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls);
    <T extends Entity> T spawn(Location location, Class<T> cls);
    List<Player> getPlayers();
    boolean isChunkLoaded(int x, int z);
    void playSound(Location location, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);
    <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data);
}
