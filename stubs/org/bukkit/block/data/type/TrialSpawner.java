// Stand-in for the Spigot API's TrialSpawner block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface TrialSpawner extends BlockData {
    enum State { INACTIVE, WAITING_FOR_PLAYERS, ACTIVE, WAITING_FOR_REWARD_EJECTION, EJECTING_REWARD, COOLDOWN }

    State getTrialSpawnerState();
    void setTrialSpawnerState(State state);
}
