// Stand-in for the Spigot API's ConfigurationSection: a part of a configuration under a path.
package org.bukkit.configuration;

import java.util.Set;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
}
