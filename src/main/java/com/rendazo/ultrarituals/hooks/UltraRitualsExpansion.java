/*
 * Serves PlaceholderAPI requests under the "ultrarituals" identifier, such as
 * %ultrarituals_status_<ritual id>%. The parameter is matched against a list of prefixes, and the
 * rest of it is looked up as a ritual id. The prefix without its trailing underscore picks which
 * ritual value to return. persist returning true keeps the expansion registered across
 * PlaceholderAPI reloads.
 */
package com.rendazo.ultrarituals.hooks;

import com.rendazo.ultrarituals.UltraRituals;
import com.rendazo.ultrarituals.ritual.Ritual;
import com.rendazo.ultrarituals.ritual.RitualBox;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class UltraRitualsExpansion extends PlaceholderExpansion {

    private final UltraRituals plugin;

    public UltraRitualsExpansion(UltraRituals plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "ultrarituals";
    }

    @Override
    public @NotNull String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public @NotNull String getVersion() {
        return "1.0.0";
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, @NotNull String params) {
        if (params.isEmpty()) return null;

        String paramsLower = params.toLowerCase();
        Ritual ritual = null;
        String type = "";

        // Order matters: "active_altars_" must be tested before "active_", or "active_altars_boss"
        // would match "active_" and look up a ritual named "altars_boss".
        String[] prefixes = {
            "active_altars_", "total_altars_", "active_", "name_", "id_", "altars_", "cooldown_", "status_"
        };

        for (String prefix : prefixes) {
            if (paramsLower.startsWith(prefix)) {
                // Strips the trailing underscore, so "cooldown_" becomes the switch key
                // "cooldown".
                type = prefix.substring(0, prefix.length() - 1);
                // Extract the Ritual ID from the ORIGINAL params (preserving case)
                String ritualId = params.substring(prefix.length());
                ritual = plugin.getRitualManager().getRitual(ritualId);
                break;
            }
        }

        // Reached both when no prefix matches and when the id names no ritual.
        if (ritual == null) return "Unknown Ritual";

        switch (type) {
            case "name":
                return ritual.getDisplayName();
            case "id":
                return ritual.getId();
            case "active":
                return String.valueOf(ritual.isBossAlive());
            case "active_altars":
                int active = 0;
                for (RitualBox box : ritual.getAltars()) {
                    if (box.isActivated() || box.isInserting()) active++;
                }
                return String.valueOf(active);
            case "total_altars":
                return String.valueOf(ritual.getAltars().size());
            case "altars":
                int act = 0;
                for (RitualBox box : ritual.getAltars()) {
                    if (box.isActivated() || box.isInserting()) act++;
                }
                // Formats as active over total, for example "2/4" when two of four altars are
                // activated or inserting.
                return act + "/" + ritual.getAltars().size();
            case "cooldown":
                // Integer division truncates, so 2500 ms left reads as 2 seconds; a deadline in
                // the past gives a negative value that Math.max clamps to 0.
                long remaining = (ritual.getCooldownUntil() - System.currentTimeMillis()) / 1000;
                return String.valueOf(Math.max(0, remaining));
            // Checked in priority order: a living boss wins over cooldown, and cooldown wins over
            // altars in use, so "In Progress" only shows when neither applies.
            case "status":
                if (ritual.isBossAlive()) return "Active";
                if (ritual.isOnCooldown()) return "Cooldown";
                int currentActive = 0;
                for (RitualBox box : ritual.getAltars()) {
                    if (box.isActivated() || box.isInserting()) currentActive++;
                }
                if (currentActive > 0) return "In Progress";
                return "Ready";
        }

        return null;
    }
}
