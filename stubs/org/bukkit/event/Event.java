// Stand-in for the Spigot API's Event: the stand-in server hands each one to the matching @EventHandler methods.
package org.bukkit.event;

public abstract class Event {
}
