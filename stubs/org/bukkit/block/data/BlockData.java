// Stand-in for the Spigot API's BlockData interface: a block's material and state, as minecraft:name[key=value].
package org.bukkit.block.data;

import org.bukkit.Material;

public interface BlockData {
    Material getMaterial();
    String getAsString();
}
