// Stand-in for the Spigot API's RespawnAnchor block data: 0 to 4 charges.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface RespawnAnchor extends BlockData {
    int getCharges();
    void setCharges(int charges);
    int getMaximumCharges();
}
