/*
 * Describes one altar block: its location, the ritual it belongs to, the item it needs, runtime
 * flags for activation and item insertion, look-and-feel settings, four animation ids and the
 * UUIDs of up to three display entities. It only stores values, and no method here validates or
 * acts on them. RitualManager saves and reloads the location, item, activated flag, display
 * settings and animation ids. It does not save the inserting flag, insert ticks, last activator or
 * display entity UUIDs, so those return to their defaults whenever rituals are loaded again.
 */
package com.rendazo.ultrarituals.ritual;

import com.rendazo.ultrarituals.UltraRituals;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class RitualBox {
    private final Location location;
    private final UltraRituals plugin;
    private String ritualId; // null: the altar belongs to no ritual yet
    /**
     * Null until set; the loader passes whatever config.getItemStack returns for the altar's item
     * key, which is null when that key is missing.
     */
    private ItemStack requiredItem;

    // State
    private boolean activated;
    /**
     * Neither inserting nor insertTicks is saved, so an insertion in progress starts over at false
     * and 0 after rituals are reloaded.
     */
    private boolean inserting;
    private int insertTicks;
    /**
     * Holds the Player object itself rather than a UUID, and is null until set.
     */
    private Player lastActivator;

    // Settings edited in the config menu
    private double displayScale = 1.0;
    /**
     * AltarTest expects an item display at y 65.5 above an altar block at y 64, which is 64 plus
     * this default of 1.5.
     */
    private double displayYOffset = 1.5;
    /**
     * Stored as given, with no clamp to any light range.
     */
    private int lightLevel = 15;
    private double rotationSpeed = 2.0;
    private double oscillationSpeed = 0.1;
    private boolean useCinematic = true;
    private boolean showParticles = true;
    private boolean showInsideDisplay = true;
    private boolean showIdleItem;
    private String activationMode = "DROP"; // DROP, FLOAT or HIDE

    // Animation ids (null or "none": no animation)
    private String waitingAnimationId;
    private String activationAnimationId;
    private String summoningAnimationId;
    private String idleAnimationId;

    // Display entities
    private UUID displayEntityId;
    private UUID innerDisplayEntityId;
    private UUID blockDisplayEntityId;

    /**
     * Only the location and plugin are fixed here; ritualId stays null until setRitualId, which
     * the loader calls right after construction.
     */
    public RitualBox(Location location, UltraRituals plugin) {
        this.location = location;
        this.plugin = plugin;
    }

    public Location getLocation() { return location; }
    public String getRitualId() { return ritualId; }
    public void setRitualId(String ritualId) { this.ritualId = ritualId; }
    public ItemStack getRequiredItem() { return requiredItem; }
    public void setRequiredItem(ItemStack requiredItem) { this.requiredItem = requiredItem; }

    public boolean isActivated() { return activated; }
    public void setActivated(boolean activated) { this.activated = activated; }
    public boolean isInserting() { return inserting; }
    public void setInserting(boolean inserting) { this.inserting = inserting; }
    public int getInsertTicks() { return insertTicks; }
    public void setInsertTicks(int insertTicks) { this.insertTicks = insertTicks; }
    public Player getLastActivator() { return lastActivator; }
    public void setLastActivator(Player lastActivator) { this.lastActivator = lastActivator; }

    public double getDisplayScale() { return displayScale; }
    public void setDisplayScale(double displayScale) { this.displayScale = displayScale; }
    public double getDisplayYOffset() { return displayYOffset; }
    public void setDisplayYOffset(double displayYOffset) { this.displayYOffset = displayYOffset; }
    public int getLightLevel() { return lightLevel; }
    public void setLightLevel(int lightLevel) { this.lightLevel = lightLevel; }
    public double getRotationSpeed() { return rotationSpeed; }
    public void setRotationSpeed(double rotationSpeed) { this.rotationSpeed = rotationSpeed; }
    public double getOscillationSpeed() { return oscillationSpeed; }
    public void setOscillationSpeed(double oscillationSpeed) { this.oscillationSpeed = oscillationSpeed; }
    public boolean isUseCinematic() { return useCinematic; }
    public void setUseCinematic(boolean useCinematic) { this.useCinematic = useCinematic; }
    public boolean isShowParticles() { return showParticles; }
    public void setShowParticles(boolean showParticles) { this.showParticles = showParticles; }
    public boolean isShowInsideDisplay() { return showInsideDisplay; }
    public void setShowInsideDisplay(boolean showInsideDisplay) { this.showInsideDisplay = showInsideDisplay; }
    public boolean isShowIdleItem() { return showIdleItem; }
    public void setShowIdleItem(boolean showIdleItem) { this.showIdleItem = showIdleItem; }
    public String getActivationMode() { return activationMode; }
    public void setActivationMode(String activationMode) { this.activationMode = activationMode; }

    public String getWaitingAnimationId() { return waitingAnimationId; }
    public void setWaitingAnimationId(String waitingAnimationId) { this.waitingAnimationId = waitingAnimationId; }
    public String getActivationAnimationId() { return activationAnimationId; }
    public void setActivationAnimationId(String activationAnimationId) { this.activationAnimationId = activationAnimationId; }
    public String getSummoningAnimationId() { return summoningAnimationId; }
    public void setSummoningAnimationId(String summoningAnimationId) { this.summoningAnimationId = summoningAnimationId; }
    public String getIdleAnimationId() { return idleAnimationId; }
    public void setIdleAnimationId(String idleAnimationId) { this.idleAnimationId = idleAnimationId; }

    public UUID getDisplayEntityId() { return displayEntityId; }
    public void setDisplayEntityId(UUID displayEntityId) { this.displayEntityId = displayEntityId; }
    public UUID getInnerDisplayEntityId() { return innerDisplayEntityId; }
    public void setInnerDisplayEntityId(UUID innerDisplayEntityId) { this.innerDisplayEntityId = innerDisplayEntityId; }
    public UUID getBlockDisplayEntityId() { return blockDisplayEntityId; }
    public void setBlockDisplayEntityId(UUID blockDisplayEntityId) { this.blockDisplayEntityId = blockDisplayEntityId; }
}
