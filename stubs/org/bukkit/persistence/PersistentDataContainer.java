// Stand-in for the Spigot API's PersistentDataContainer; standin.StandInData implements it.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

public interface PersistentDataContainer {
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
}
