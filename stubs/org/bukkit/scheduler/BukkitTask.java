// Stand-in for the Spigot API's BukkitTask.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
