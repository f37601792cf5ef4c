// Stand-in for the Spigot API's BlockDisplay: a public class, since SpawnerManager calls its setters by reflection.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

import standin.StandInEntity;

public class BlockDisplay extends StandInEntity.DisplayEntity {
    private BlockData block;

    public BlockDisplay(Location location) {
        super(EntityType.BLOCK_DISPLAY, location);
    }

    public BlockData getBlock() { return block; }
    public void setBlock(BlockData block) { this.block = block; }
}
