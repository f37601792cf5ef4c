// Stand-in for the Spigot API's TrialSpawner block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface TrialSpawner extends BlockData {
    enum State { INACTIVE, ACTIVE }

    State getTrialSpawnerState();
    void setTrialSpawnerState(State state);
}
