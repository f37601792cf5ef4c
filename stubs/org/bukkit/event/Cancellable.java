// Stand-in for the Spigot API's Cancellable: the stand-in server honours a cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
