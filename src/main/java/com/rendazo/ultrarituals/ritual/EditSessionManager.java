/*
 * Tracks each player's ritual editing state by UUID in three maps: the ritual being edited, a
 * pending leave confirmation and the altar locations placed during the session. Starting a session
 * resets the confirmation and replaces the altar list, and endSession clears all three entries.
 */
package com.rendazo.ultrarituals.ritual;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class EditSessionManager {
    private final Map<UUID, Ritual> activeSessions = new HashMap<>();
    private final Map<UUID, Boolean> leaveConfirmations = new HashMap<>();
    private final Map<UUID, List<Location>> placedAltars = new HashMap<>();

    /**
     * Begins editing a new Ritual built from the id, replacing any session the player already had.
     */
    public void startSession(Player player, String ritualId) {
        activeSessions.put(player.getUniqueId(), new Ritual(ritualId));
        leaveConfirmations.remove(player.getUniqueId());
        placedAltars.put(player.getUniqueId(), new ArrayList<>());
    }

    public void startSession(Player player, Ritual ritual) {
        activeSessions.put(player.getUniqueId(), ritual);
        leaveConfirmations.remove(player.getUniqueId());
        placedAltars.put(player.getUniqueId(), new ArrayList<>());
    }

    public Ritual getSession(Player player) {
        return activeSessions.get(player.getUniqueId());
    }

    public boolean isInSession(Player player) {
        return activeSessions.containsKey(player.getUniqueId());
    }

    /**
     * Ignored when the player has no session list.
     */
    public void addPlacedAltar(Player player, Location loc) {
        if (placedAltars.containsKey(player.getUniqueId())) {
            placedAltars.get(player.getUniqueId()).add(loc);
        }
    }

    /**
     * Returns null outside a session; otherwise returns the live list.
     */
    public List<Location> getPlacedAltars(Player player) {
        return placedAltars.get(player.getUniqueId());
    }

    public void endSession(Player player) {
        activeSessions.remove(player.getUniqueId());
        leaveConfirmations.remove(player.getUniqueId());
        placedAltars.remove(player.getUniqueId());
    }

    /**
     * Leaving takes two steps: the first call records the request and returns false, and later
     * calls return true until a session start or end clears the flag.
     */
    public boolean requestLeave(Player player) {
        UUID uuid = player.getUniqueId();
        if (leaveConfirmations.getOrDefault(uuid, false)) {
            return true;
        } else {
            leaveConfirmations.put(uuid, true);
            return false;
        }
    }
}
