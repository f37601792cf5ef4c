// Stand-in for the Spigot API's Block interface; standin.StandInWorld keeps the blocks.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();
    void setType(Material type);
    BlockData getBlockData();
    void setBlockData(BlockData data);
    Location getLocation();
}
