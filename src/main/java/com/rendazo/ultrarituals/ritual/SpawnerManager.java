/*
 * Keeps ritual altar blocks ("boxes") in memory by block location, loading them from the ritual
 * manager and from a YAML file of altars bound to no ritual. It keeps each box's display entities
 * (floating item, inner item and block overlay) in line with the box's state. A repeating tick
 * task animates those displays, plays particle effects, runs the item insertion sequence and
 * detects when a ritual becomes ready again. Once every altar of a ritual is activated,
 * checkRitual schedules the mob spawn, messages, sound lists and command lists, then deactivates
 * the altars. activeBoxes, activeSpawnAnimations, coolingDownRituals and tickCounter are shared
 * between the tick task and the public methods. The constructor must clean up tagged displays
 * before loading, and loading must come before the task starts.
 */
package com.rendazo.ultrarituals.ritual;

import com.rendazo.ultrarituals.UltraRituals;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class SpawnerManager {
    private final UltraRituals plugin;
    /**
     * Lookups go through Location equality, so callers must pass a location with the same world,
     * coordinates, yaw and pitch as the one stored when the box was registered or loaded.
     */
    private final Map<Location, RitualBox> activeBoxes = new HashMap<>();
    private final NamespacedKey boxKey;
    /**
     * Each value is the epoch-millisecond time at which that ritual's summoning animation ends.
     * checkRitual's delayed task adds an entry at now plus 1500, and the tick task removes it once
     * that time has passed. While an entry exists, the ritual's boxes use their summoning
     * animation.
     */
    private final Map<String, Long> activeSpawnAnimations = new HashMap<>(); // keyed by ritual id
    /**
     * Holds ids of rituals seen as not ready (boss alive or on cooldown) at the last
     * once-per-second check. It lets the tick task spot the change back to ready and play the
     * reset sounds once.
     */
    private final Set<String> coolingDownRituals = new HashSet<>();
    /**
     * Incremented once per tick by the display task. Rotation angles, item bobbing and the default
     * particle phase are all computed from it.
     */
    private int tickCounter = 0;

    public SpawnerManager(UltraRituals plugin) {
        this.plugin = plugin;
        // Every display entity this class spawns carries a boolean under this key in its
        // persistent data, which is how cleanupOrphanedDisplays recognises them.
        this.boxKey = new NamespacedKey(plugin, "ritual_box");
        // The order matters: loading spawns fresh tagged displays, and a cleanup run after it
        // would delete them again.
        cleanupOrphanedDisplays(); // Run BEFORE loading to catch lingering display entities
        loadSpawners(); // Reloads custom boxes and anchors
        // Started last, so the first tick already sees the loaded boxes.
        startDisplayTask();
    }

    /**
     * Removes every ItemDisplay and BlockDisplay carrying the box tag in all worlds the server
     * reports, whichever box it belonged to. Nothing is read from the boxes here.
     */
    private void cleanupOrphanedDisplays() {
        for (org.bukkit.World world : plugin.getServer().getWorlds()) {
            // Cleanup ItemDisplays
            for (org.bukkit.entity.Entity entity : world.getEntitiesByClass(org.bukkit.entity.ItemDisplay.class)) {
                if (entity.getPersistentDataContainer().has(boxKey, org.bukkit.persistence.PersistentDataType.BOOLEAN)) {
                    entity.remove();
                }
            }
            // Cleanup BlockDisplays
            try {
                // BlockDisplay is looked up by name. If the class is absent the exception is
                // swallowed and only the block display pass for that world is skipped.
                Class<?> bdClass = Class.forName("org.bukkit.entity.BlockDisplay");
                for (org.bukkit.entity.Entity entity : world.getEntitiesByClass((Class<? extends org.bukkit.entity.Entity>) bdClass)) {
                    if (entity.getPersistentDataContainer().has(boxKey, org.bukkit.persistence.PersistentDataType.BOOLEAN)) {
                        entity.remove();
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    public void loadSpawners() {
        // Clearing first turns a repeated call into a full reload from the ritual manager and the
        // orphan file.
        activeBoxes.clear();
        // Load from modular ritual files
        for (Ritual ritual : plugin.getRitualManager().getRituals().values()) {
            for (RitualBox box : ritual.getAltars()) {
                activeBoxes.put(box.getLocation(), box);
                // Spawns or refreshes the box's displays, then sets the block's visual state
                // (trial spawner state or anchor charges) to match its saved activation.
                updateDisplay(box);
                setSpawnerActive(box.getLocation(), box.isActivated());
            }
        }
        // Runs after the ritual altars, so if an orphan entry shares a location with a ritual
        // altar, the put below replaces the ritual's box in the map.
        loadOrphanedAltars();
    }

    private void loadOrphanedAltars() {
        // If a file sits at the data folder root, it is moved into the .data subfolder (creating
        // the folder first), so reading here and writing in saveSpawners use a single path.
        File oldFile = new File(plugin.getDataFolder(), "orphaned_altars.yml");
        File dataDir = new File(plugin.getDataFolder(), ".data");
        File newFile = new File(dataDir, "orphaned_altars.yml");
        
        if (oldFile.exists()) {
            if (!dataDir.exists()) dataDir.mkdirs();
            oldFile.renameTo(newFile);
        }

        // No file simply means there are no unbound altars.
        if (!newFile.exists()) return;
        org.bukkit.configuration.file.YamlConfiguration config = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(newFile);
        if (config.contains("altars")) {
            // Each child key of altars is one altar. The key itself is only used to build paths,
            // so any names work, not just the altar_N keys that saveSpawners writes.
            for (String key : config.getConfigurationSection("altars").getKeys(false)) {
                org.bukkit.Location loc = config.getLocation("altars." + key + ".location");
                // Entries whose location is missing or cannot be read are skipped entirely.
                if (loc != null) {
                    RitualBox box = new RitualBox(loc, plugin);
                    box.setRequiredItem(config.getItemStack("altars." + key + ".item"));
                    // show_inside defaults to true when the key is absent.
                    box.setShowInsideDisplay(config.getBoolean("altars." + key + ".show_inside", true));
                    if (config.contains("altars." + key + ".waiting_animation")) box.setWaitingAnimationId(config.getString("altars." + key + ".waiting_animation"));
                    // activation_animation takes precedence. The plain animation key is read only
                    // when activation_animation is absent.
                    if (config.contains("altars." + key + ".activation_animation")) box.setActivationAnimationId(config.getString("altars." + key + ".activation_animation"));
                    else if (config.contains("altars." + key + ".animation")) box.setActivationAnimationId(config.getString("altars." + key + ".animation")); // Migration support
                    if (config.contains("altars." + key + ".summoning_animation")) box.setSummoningAnimationId(config.getString("altars." + key + ".summoning_animation"));
                    if (config.contains("altars." + key + ".waiting_animation")) box.setWaitingAnimationId(config.getString("altars." + key + ".waiting_animation"));
                    if (config.contains("altars." + key + ".idle_animation")) box.setIdleAnimationId(config.getString("altars." + key + ".idle_animation"));
                    if (config.contains("altars." + key + ".scale")) box.setDisplayScale(config.getDouble("altars." + key + ".scale"));
                    if (config.contains("altars." + key + ".y_offset")) box.setDisplayYOffset(config.getDouble("altars." + key + ".y_offset"));
                    if (config.contains("altars." + key + ".rotation_speed")) box.setRotationSpeed(config.getDouble("altars." + key + ".rotation_speed"));
                    if (config.contains("altars." + key + ".oscillation_speed")) box.setOscillationSpeed(config.getDouble("altars." + key + ".oscillation_speed"));
                    if (config.contains("altars." + key + ".light")) box.setLightLevel(config.getInt("altars." + key + ".light"));
                    if (config.contains("altars." + key + ".use_cinematic")) box.setUseCinematic(config.getBoolean("altars." + key + ".use_cinematic"));
                    if (config.contains("altars." + key + ".show_particles")) box.setShowParticles(config.getBoolean("altars." + key + ".show_particles", true));
                    // activated defaults to false, so an entry without it loads as not activated.
                    box.setActivated(config.getBoolean("altars." + key + ".activated", false));
                    
                    // activation_mode wins when present. Otherwise a boolean stay_floating maps
                    // true to FLOAT and false to DROP. With neither key, whatever mode RitualBox
                    // starts with is kept.
                    if (config.contains("altars." + key + ".activation_mode")) {
                        box.setActivationMode(config.getString("altars." + key + ".activation_mode", "DROP"));
                    } else if (config.contains("altars." + key + ".stay_floating")) {
                        box.setActivationMode(config.getBoolean("altars." + key + ".stay_floating") ? "FLOAT" : "DROP");
                    }

                    activeBoxes.put(loc, box);
                    updateDisplay(box);
                    // Puts the block visual in step with the loaded activation flag, as is done
                    // for ritual altars.
                    setSpawnerActive(loc, box.isActivated());
                }
            }
        }
    }

    // Saves every ritual, then writes altars without a ritual to the orphaned altars file.
    public void saveSpawners() {
        // Bound altars are saved inside their rituals, so every ritual is written first. This
        // method is called after most state changes (register, assign, unregister, insertion
        // completion, deactivation), so each of them triggers a full save of all rituals plus the
        // orphan file.
        for (Ritual ritual : plugin.getRitualManager().getRituals().values()) {
            plugin.getRitualManager().saveRitual(ritual);
        }
        plugin.getRitualManager().saveRitualData();

        File dataDir = new File(plugin.getDataFolder(), ".data");
        if (!dataDir.exists()) dataDir.mkdirs();
        File file = new File(dataDir, "orphaned_altars.yml");
        // Built from an empty configuration, so the file is rewritten completely. Altars that are
        // now bound to a ritual, or were unregistered, disappear from it.
        org.bukkit.configuration.file.YamlConfiguration config = new org.bukkit.configuration.file.YamlConfiguration();
        
        // i counts only unbound boxes, so keys stay consecutive whatever the map order. For
        // example, boxes with ritual ids null, "a", null are written as altar_0 and altar_1.
        int i = 0;
        for (RitualBox box : activeBoxes.values()) {
            // A box with any ritual id is skipped here, even if no ritual with that id exists.
            if (box.getRitualId() == null) {
                String path = "altars.altar_" + i;
                config.set(path + ".location", box.getLocation());
                config.set(path + ".item", box.getRequiredItem());
                config.set(path + ".show_inside", box.isShowInsideDisplay());
                // Setting a null animation id removes the key in a Bukkit configuration, so on
                // load the matching contains check fails and the box keeps its default.
                config.set(path + ".waiting_animation", box.getWaitingAnimationId());
                config.set(path + ".activation_animation", box.getActivationAnimationId());
                config.set(path + ".summoning_animation", box.getSummoningAnimationId());
                config.set(path + ".idle_animation", box.getIdleAnimationId());
                config.set(path + ".scale", box.getDisplayScale());
                config.set(path + ".y_offset", box.getDisplayYOffset());
                config.set(path + ".rotation_speed", box.getRotationSpeed());
                config.set(path + ".oscillation_speed", box.getOscillationSpeed());
                config.set(path + ".light", box.getLightLevel());
                config.set(path + ".use_cinematic", box.isUseCinematic());
                config.set(path + ".show_particles", box.isShowParticles());
                config.set(path + ".activated", box.isActivated());
                config.set(path + ".activation_mode", box.getActivationMode());
                i++;
            }
        }
        
        // A failed write is only logged. The ritual saves above have already happened and are not
        // undone.
        try { config.save(file); } catch (java.io.IOException e) { plugin.getLogger().warning("Could not save orphaned altars: " + e.getMessage()); }
    }

    /**
     * Does nothing if a box already exists at this location, so that box's settings and ritual
     * binding are kept. An unknown ritual id is still stored on the new box, but the box is linked
     * to no ritual's altar list. No display is spawned here; the tick task creates the floating
     * item later, once the box has a required item.
     */
    public void registerBox(Location loc, String ritualId) {
        if (activeBoxes.containsKey(loc)) return;
        RitualBox box = new RitualBox(loc, plugin);
        box.setRitualId(ritualId);
        if (ritualId != null) {
            Ritual ritual = plugin.getRitualManager().getRitual(ritualId);
            if (ritual != null) ritual.addAltar(box);
        }
        activeBoxes.put(loc, box);
        // Persisted immediately, so a new box survives a restart even before it is configured.
        saveSpawners();
    }

    /**
     * Moves a box between rituals. It is first removed from the old ritual's altar list, so it is
     * listed under at most one ritual. Passing null unbinds it, and the next save writes it to the
     * orphan file. activeBoxes is not touched because the box is already keyed by its location.
     */
    public void assignRitualToBox(RitualBox box, String ritualId) {
        if (box.getRitualId() != null) {
            Ritual oldRitual = plugin.getRitualManager().getRitual(box.getRitualId());
            if (oldRitual != null) oldRitual.getAltars().remove(box);
        }
        box.setRitualId(ritualId);
        if (ritualId != null) {
            Ritual newRitual = plugin.getRitualManager().getRitual(ritualId);
            if (newRitual != null) newRitual.addAltar(box);
        }
        saveSpawners();
    }

    /**
     * Drops the box from the map and from its ritual, and removes any of its three display
     * entities that can still be found by UUID. A save happens even when no box was registered at
     * the location.
     */
    public void unregisterBox(Location loc) {
        RitualBox box = activeBoxes.remove(loc);
        if (box != null) {
            if (box.getRitualId() != null) {
                Ritual ritual = plugin.getRitualManager().getRitual(box.getRitualId());
                if (ritual != null) ritual.getAltars().remove(box);
            }
            if (box.getDisplayEntityId() != null) {
                org.bukkit.entity.Entity entity = org.bukkit.Bukkit.getEntity(box.getDisplayEntityId());
                if (entity != null) entity.remove();
            }
            if (box.getInnerDisplayEntityId() != null) {
                org.bukkit.entity.Entity entity = org.bukkit.Bukkit.getEntity(box.getInnerDisplayEntityId());
                if (entity != null) entity.remove();
            }
            if (box.getBlockDisplayEntityId() != null) {
                org.bukkit.entity.Entity entity = org.bukkit.Bukkit.getEntity(box.getBlockDisplayEntityId());
                if (entity != null) entity.remove();
            }
        }
        saveSpawners();
    }

    /**
     * Returns null when no box is registered at exactly this location.
     */
    public RitualBox getBox(Location loc) {
        return activeBoxes.get(loc);
    }

    /**
     * Brings the floating item, the inner item and the block overlay in line with the box's
     * current state. It reuses existing entities when their stored UUIDs still resolve, and
     * otherwise spawns new ones. Waiting mode means the box's ritual exists and has a live boss or
     * an active cooldown; a box whose ritual cannot be found counts as ready.
     */
    public void updateDisplay(RitualBox box) {
        Ritual ritual = plugin.getRitualManager().getRitual(box.getRitualId());
        boolean bossAlive = ritual != null && ritual.isBossAlive();
        boolean onCooldown = ritual != null && ritual.isOnCooldown();
        boolean isWaitingMode = bossAlive || onCooldown;

        // 1. Core Item Display (Floating)
        boolean shouldShowItem = false;
        // Decision table: no required item means hidden. An activated box shows the item only in
        // FLOAT mode. In waiting mode the item shows only if showIdleItem is set. An inactive,
        // ready box always shows it.
        if (box.getRequiredItem() != null) {
            if (box.isActivated()) {
                // If activated, we only show the floating item if it's in FLOAT mode.
                // Otherwise it is hidden.
                if ("FLOAT".equals(box.getActivationMode())) {
                    shouldShowItem = true;
                }
            } else if (isWaitingMode) {
                // Waiting Mode (Boss Alive or Cooldown)
                if (box.isShowIdleItem()) {
                    shouldShowItem = true;
                }
            } else {
                // Inactive and ready
                shouldShowItem = true;
            }
        }
        
        // Clearing the stored id after removal makes the next show spawn a fresh entity instead of
        // looking up a dead one.
        if (!shouldShowItem) {
            if (box.getDisplayEntityId() != null) {
                Entity entity = org.bukkit.Bukkit.getEntity(box.getDisplayEntityId());
                if (entity != null) entity.remove();
                box.setDisplayEntityId(null);
            }
        } else {
            Entity display;
            // An existing entity is reused only if it still resolves and is an item display;
            // otherwise a new one is spawned and its id replaces the stored one. Teleporting a
            // reused display to the current base position applies a changed y offset without
            // respawning it.
            if (box.getDisplayEntityId() != null) {
                Entity entity = org.bukkit.Bukkit.getEntity(box.getDisplayEntityId());
                if (entity != null && entity.getType().name().equals("ITEM_DISPLAY")) {
                    display = entity;
                    // Move the existing display back to its base position
                    display.teleport(box.getLocation().clone().add(0.5, box.getDisplayYOffset(), 0.5));
                } else {
                    display = spawnDisplay(box);
                }
            } else {
                display = spawnDisplay(box);
            }
            // The item is set on every call, so a changed required item appears at once. If
            // spawning failed, display is null and this call throws, which the catch absorbs,
            // leaving no floating item.
            try {
                java.lang.reflect.Method setItem = display.getClass().getMethod("setItemStack", org.bukkit.inventory.ItemStack.class);
                setItem.invoke(display, box.getRequiredItem());
            } catch (Exception ignored) {}
        }

        // 2. Internal Item Display (Inside Anchor - Used by DROP mode after activation)
        if (box.isActivated() && "DROP".equals(box.getActivationMode()) && box.isShowInsideDisplay() && box.getRequiredItem() != null) {
            // The inner item only exists for an activated box in DROP mode that has show-inside
            // enabled and a required item. In any other state, the else branch below removes it.
            Entity innerDisplay;
            if (box.getInnerDisplayEntityId() != null) {
                Entity entity = org.bukkit.Bukkit.getEntity(box.getInnerDisplayEntityId());
                if (entity != null && entity.getType().name().equals("ITEM_DISPLAY")) {
                    innerDisplay = entity;
                } else {
                    innerDisplay = spawnInnerDisplay(box);
                }
            } else {
                innerDisplay = spawnInnerDisplay(box);
            }
            try {
                java.lang.reflect.Method setItem = innerDisplay.getClass().getMethod("setItemStack", org.bukkit.inventory.ItemStack.class);
                setItem.invoke(innerDisplay, box.getRequiredItem());
            } catch (Exception ignored) {}
        } else if (box.getInnerDisplayEntityId() != null) {
            Entity entity = org.bukkit.Bukkit.getEntity(box.getInnerDisplayEntityId());
            if (entity != null) entity.remove();
            box.setInnerDisplayEntityId(null);
        }

        // 3. Block display overlay over the activated altar block (not used for Respawn Anchors)
        if (box.isActivated() && box.getLocation().getBlock().getType() != Material.RESPAWN_ANCHOR) {
            // An overlay whose entity still resolves as a block display is left as it is and not
            // refreshed, so it keeps the block data it was spawned with. A missing or wrong entity
            // is replaced.
            if (box.getBlockDisplayEntityId() != null) {
                Entity entity = org.bukkit.Bukkit.getEntity(box.getBlockDisplayEntityId());
                if (entity == null || !entity.getType().name().equals("BLOCK_DISPLAY")) {
                    spawnBlockDisplayOverlay(box);
                }
            } else {
                spawnBlockDisplayOverlay(box);
            }
        } else if (box.getBlockDisplayEntityId() != null) {
            // Anchor or no longer activated: remove the overlay
            Entity entity = org.bukkit.Bukkit.getEntity(box.getBlockDisplayEntityId());
            if (entity != null) entity.remove();
            // Respawn anchors never get an overlay, because their charge level already shows
            // activation through setSpawnerActive.
            box.setBlockDisplayEntityId(null);
        }
    }

    private Entity spawnBlockDisplayOverlay(RitualBox box) {
        // The spawn point is the block centre. applyStaticTransformation with scale 1.002
        // translates by -0.501, so the cube spans 0.001 beyond each face: for a block at x, from x
        // - 0.001 to x + 1.001. This places the overlay just outside the real block.
        Location spawnLoc = box.getLocation().clone().add(0.5, 0.5, 0.5);
        try {
            Class<?> blockDisplayClass = Class.forName("org.bukkit.entity.BlockDisplay");
            Entity display = box.getLocation().getWorld().spawn(spawnLoc, (Class<Entity>) blockDisplayClass);
            display.getPersistentDataContainer().set(boxKey, org.bukkit.persistence.PersistentDataType.BOOLEAN, true);
            
            // Block data shown by the overlay
            org.bukkit.block.data.BlockData activeData;
            
            // Trial spawners always show the active-state block data, whatever the real block
            // currently holds. Any other block is copied as it is at spawn time.
            if (box.getLocation().getBlock().getType() == Material.TRIAL_SPAWNER) {
                // Trial spawner: always show the active state
                String dataString = "minecraft:trial_spawner[trial_spawner_state=active]";
                activeData = org.bukkit.Bukkit.createBlockData(dataString);
            } else {
                // Other blocks: copy the current block data
                activeData = box.getLocation().getBlock().getBlockData();
            }

            java.lang.reflect.Method setBlock = display.getClass().getMethod("setBlock", org.bukkit.block.data.BlockData.class);
            setBlock.invoke(display, activeData);
            
            // Brightness from the altar's light level (Reflection)
            try {
                Class<?> brightnessClass = Class.forName("org.bukkit.entity.Display$Brightness");
                java.lang.reflect.Constructor<?> bCons = brightnessClass.getConstructor(int.class, int.class);
                // Block light comes from the altar's light level and sky light is fixed at 15. If
                // building or applying the brightness fails, the exception is swallowed and the
                // overlay keeps default lighting.
                Object brightness = bCons.newInstance(box.getLightLevel(), 15);
                java.lang.reflect.Method setBrightness = display.getClass().getMethod("setBrightness", brightnessClass);
                setBrightness.invoke(display, brightness);
            } catch (Exception ignored) {}
            
            // Static transformation for the block display (to move around center)
            applyStaticTransformation(display, 1.002f); 
            
            // Non-persistent so it is not saved with the chunk
            display.setPersistent(false);
            
            // The UUID is the only link back to this entity. unregisterBox, updateDisplay and
            // removeAllDisplays all find it through this id.
            box.setBlockDisplayEntityId(display.getUniqueId());
            return display;
        } catch (Exception e) {
            // Any failure, such as a missing class or a failed spawn, returns null and leaves the
            // stored overlay id unchanged.
            return null;
        }
    }

    /**
     * Builds a Transformation with no rotation, a uniform scale, and a translation of minus half
     * the scale on every axis, which keeps the scaled cube centred on the entity's position.
     */
    private void applyStaticTransformation(Entity display, float scale) {
        try {
            Class<?> vectorClass = Class.forName("org.joml.Vector3f");
            Class<?> quatClass = Class.forName("org.joml.Quaternionf");
            Class<?> transClass = Class.forName("org.bukkit.util.Transformation");
            
            java.lang.reflect.Constructor<?> vecCons = vectorClass.getConstructor(float.class, float.class, float.class);
            java.lang.reflect.Constructor<?> quatCons = quatClass.getConstructor();
            java.lang.reflect.Constructor<?> transCons = transClass.getConstructor(vectorClass, quatClass, vectorClass, quatClass);
            
            // Translation to center the block
            Object translation = vecCons.newInstance(-scale/2, -scale/2, -scale/2);
            Object leftRot = quatCons.newInstance();
            Object scaleVec = vecCons.newInstance(scale, scale, scale);
            Object rightRot = quatCons.newInstance();
            
            Object transformation = transCons.newInstance(translation, leftRot, scaleVec, rightRot);
            java.lang.reflect.Method setTrans = display.getClass().getMethod("setTransformation", transClass);
            setTrans.invoke(display, transformation);
        } catch (Exception ignored) {}
    }

    /**
     * Placed at the block centre at 0.8 times the box's display scale (scale 1.0 gives 0.8) with
     * no initial rotation. The tick task then spins it at 20 degrees per tick.
     */
    private Entity spawnInnerDisplay(RitualBox box) {
        Location spawnLoc = box.getLocation().clone().add(0.5, 0.5, 0.5);
        try {
            Class<?> itemDisplayClass = Class.forName("org.bukkit.entity.ItemDisplay");
            Entity display = box.getLocation().getWorld().spawn(spawnLoc, (Class<Entity>) itemDisplayClass);
            display.getPersistentDataContainer().set(boxKey, org.bukkit.persistence.PersistentDataType.BOOLEAN, true);
            applyTransformation(display, (float)(box.getDisplayScale() * 0.8), 0, 0);
            
            // Non-persistent so it is not saved with the chunk
            display.setPersistent(false);
            
            box.setInnerDisplayEntityId(display.getUniqueId());
            return display;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A trial spawner is switched between the ACTIVE and INACTIVE states, and a respawn anchor
     * between full charge and zero charges. Blocks of any other type are left unchanged.
     */
    public void setSpawnerActive(Location loc, boolean active) {
        org.bukkit.block.Block block = loc.getBlock();
        if (block.getType() == Material.TRIAL_SPAWNER) {
            try {
                org.bukkit.block.data.BlockData data = block.getBlockData();
                // The typed TrialSpawner interface is used when the block data implements it.
                // Otherwise the state is written into the block data string.
                if (data instanceof org.bukkit.block.data.type.TrialSpawner) {
                    org.bukkit.block.data.type.TrialSpawner ts = (org.bukkit.block.data.type.TrialSpawner) data;
                    ts.setTrialSpawnerState(active ? org.bukkit.block.data.type.TrialSpawner.State.ACTIVE : org.bukkit.block.data.type.TrialSpawner.State.INACTIVE);
                    block.setBlockData(ts);
                } else {
                    // Fallback: edit the block data string directly
                    String dataString = data.getAsString();
                    // Three string cases: an existing state is replaced; an existing property list
                    // gets the state appended, so "minecraft:trial_spawner[ominous=false]" becomes
                    // "minecraft:trial_spawner[ominous=false,trial_spawner_state=active]"; a bare
                    // id gets "[trial_spawner_state=active]" added.
                    String targetState = active ? "active" : "inactive";
                    if (dataString.contains("trial_spawner_state=")) {
                        // The pattern matches any lowercase and underscore value, so whatever
                        // state is present is replaced.
                        dataString = dataString.replaceAll("trial_spawner_state=[a-z_]+", "trial_spawner_state=" + targetState);
                    } else if (dataString.contains("[")) {
                        dataString = dataString.replace("]", ",trial_spawner_state=" + targetState + "]");
                    } else {
                        dataString = dataString + "[trial_spawner_state=" + targetState + "]";
                    }
                    // Failures while parsing or applying are logged as warnings and leave the
                    // block as it was.
                    block.setBlockData(org.bukkit.Bukkit.createBlockData(dataString));
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Error changing spawner visual state: " + e.getMessage());
            }
        } else if (block.getType() == Material.RESPAWN_ANCHOR) {
            try {
                // A failed cast or update is swallowed, so the anchor keeps its current charges.
                org.bukkit.block.data.type.RespawnAnchor data = (org.bukkit.block.data.type.RespawnAnchor) block.getBlockData();
                // Maximum charges if active, 0 if inactive
                data.setCharges(active ? data.getMaximumCharges() : 0);
                block.setBlockData(data);
            } catch (Exception ignored) {}
        }
    }

    private Entity spawnDisplay(RitualBox box) {
        // Centred on the block horizontally and raised by the box's y offset. The insertion
        // animation's fall phase relies on this base height.
        Location spawnLoc = box.getLocation().clone().add(0.5, box.getDisplayYOffset(), 0.5);
        
        try {
            Class<?> itemDisplayClass = Class.forName("org.bukkit.entity.ItemDisplay");
            Entity display = box.getLocation().getWorld().spawn(spawnLoc, (Class<Entity>) itemDisplayClass);
            display.getPersistentDataContainer().set(boxKey, org.bukkit.persistence.PersistentDataType.BOOLEAN, true);

            // Full Brightness
            try {
                Class<?> brightnessClass = Class.forName("org.bukkit.entity.Display$Brightness");
                java.lang.reflect.Constructor<?> bCons = brightnessClass.getConstructor(int.class, int.class);
                // Both block and sky light are set to 15, so the floating item looks the same
                // whatever the ambient light.
                Object brightness = bCons.newInstance(15, 15);
                java.lang.reflect.Method setBrightness = display.getClass().getMethod("setBrightness", brightnessClass);
                setBrightness.invoke(display, brightness);
            } catch (Exception ignored) {}

            // Starts with no rotation and no bobbing. The tick task takes over the transformation
            // from the next tick.
            applyTransformation(display, (float)box.getDisplayScale(), 0, 0); 
            
            // Non-persistent so it is not saved with the chunk
            display.setPersistent(false);
            
            // Stored so that updateDisplay and the tick task can find this entity again.
            box.setDisplayEntityId(display.getUniqueId());
            return display;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on the server's main thread every tick after a one-tick delay. It handles ready-again
     * detection, animation choice, the insertion sequence, rotation, particles and display
     * respawning for every box.
     */
    private void startDisplayTask() {
        plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            tickCounter++;
            
            // Cooldown Listener: Check every second if rituals were reset
            if (tickCounter % 20 == 0) {
                // Once every 20 ticks, each ritual's readiness is sampled. A ritual joins the set
                // while not ready and plays its reset sounds on the first check after it becomes
                // ready again. A ritual already ready at its first sample never plays them.
                for (Ritual ritual : plugin.getRitualManager().getRituals().values()) {
                    boolean currentlyNotReady = ritual.isBossAlive() || ritual.isOnCooldown();
                    String id = ritual.getId();
                    if (currentlyNotReady) {
                        coolingDownRituals.add(id);
                    } else if (coolingDownRituals.contains(id)) {
                        // Ritual is ready again!
                        coolingDownRituals.remove(id);
                        // A ritual without altars still leaves the set, but plays nothing, because
                        // the sounds are anchored at its first altar.
                        if (!ritual.getAltars().isEmpty()) {
                            playSoundList(ritual.getAltars().get(0).getLocation(), ritual.getResetSounds());
                        }
                    }
                }
            }

            for (RitualBox box : activeBoxes.values()) {
                // Bobbing of ±0.05 blocks. The oscillation speed is radians per tick, so a speed
                // of 0.1 gives a full bob about every 63 ticks.
                float osc = (float) Math.sin(tickCounter * box.getOscillationSpeed()) * 0.05f;
                
                Ritual ritual = plugin.getRitualManager().getRitual(box.getRitualId());
                // isNotReady only counts when the ritual exists. Summoning holds while
                // checkRitual's 1500 ms entry for this ritual is present.
                boolean isNotReady = ritual != null && (ritual.isBossAlive() || ritual.isOnCooldown());
                boolean isSummoning = ritual != null && activeSpawnAnimations.containsKey(ritual.getId());
                
                // Animation selection logic
                String currentAnimId;
                // Priority order: summoning, then idle while the boss is alive, then (for a box
                // neither activated nor inserting) idle on cooldown or waiting when ready, then
                // the activation animation for activated or inserting boxes.
                if (isSummoning) {
                    currentAnimId = box.getSummoningAnimationId();
                } else if (ritual != null && ritual.isBossAlive()) {
                    // While boss is alive (not summoning anymore), use idle animation
                    currentAnimId = box.getIdleAnimationId();
                } else if (!box.isActivated() && !box.isInserting()) {
                    // Not activated or inserting:
                    // If the ritual is on cooldown, use Idle
                    if (isNotReady) {
                        currentAnimId = box.getIdleAnimationId();
                    } else {
                        currentAnimId = box.getWaitingAnimationId();
                    }
                } else {
                    // Activated or inserting
                    currentAnimId = box.getActivationAnimationId();
                }
                Animation currentAnim = plugin.getAnimationManager().getAnimation(currentAnimId);
                // Falls back to the "explosion" animation. If that is also unknown, currentAnim
                // stays null and only the particle step is skipped.
                if (currentAnim == null) currentAnim = plugin.getAnimationManager().getAnimation("explosion");
                
                // Insertion Animation
                if (box.isInserting()) {
                    // The insertion counter rises by one each tick. Ticks 1 to 20 rise, ticks 21
                    // to 23 pause at the top, and ticks 24 to 28 fall. Each phase sets the
                    // floating display's transformation directly and skips the rest of this box's
                    // work for the tick.
                    int ticks = box.getInsertTicks() + 1;
                    box.setInsertTicks(ticks);
                    
                    if (box.getDisplayEntityId() != null) {
                        org.bukkit.entity.Entity entity = org.bukkit.Bukkit.getEntity(box.getDisplayEntityId());
                        if (entity != null && entity.getType().name().equals("ITEM_DISPLAY")) {
                            
                            // Phase 1: Rise (Ticks 1-20)
                            if (ticks <= 20) {
                                // Easing: height is ratio squared times 1.5, and the angle is
                                // ticks squared times 2.5 degrees. At tick 10 the ratio is 0.5,
                                // the height 0.375 and the angle 250 degrees, so both speed up
                                // over the phase.
                                float ratio = ticks / 20.0f;
                                // Spin speeds up as the ticks increase
                                float exactRot = (ticks * ticks * 2.5f) % 360f;
                                // Height logic (rises up to 1.5 blocks)
                                float yOff = ratio * ratio * 1.5f;
                                applyExactTransformation(entity, (float)box.getDisplayScale(), exactRot, osc + yOff);
                                
                                if (ticks % 4 == 0) {
                                    // Plays on ticks 4, 8, 12, 16 and 20, five chimes in all, with
                                    // pitch rising from 1.2 to 2.0.
                                    box.getLocation().getWorld().playSound(box.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.0f + ratio);
                                }
                                continue;
                            }

                            // Phase 2: Suction Pause (Ticks 21-23)
                            if (ticks <= 23) {
                                // Held at the top height of 1.5 while spinning at 50 degrees per
                                // tick.
                                float exactRot = (ticks * 50f) % 360f;
                                applyExactTransformation(entity, (float)box.getDisplayScale(), exactRot, osc + 1.5f);
                                continue;
                            }

                            // Phase 3: Fall (Ticks 24-28)
                            if (ticks <= 28) {
                                // dropRatio goes from 0.2 at tick 24 to 1.0 at tick 28. FLOAT ends
                                // at offset 0, the normal floating height. DROP ends at 1.5 - (1.5
                                // + yOffset) = -yOffset. Since the entity sits yOffset above the
                                // block base, this lands the item at the block floor.
                                float dropRatio = (ticks - 23) / 5.0f;
                                float exactRot = (ticks * 80f) % 360f;
                                float yOff;
                                if ("FLOAT".equals(box.getActivationMode())) {
                                    // FLOAT mode: settle back to the floating height
                                    yOff = 1.5f * (1.0f - dropRatio);
                                } else {
                                    // Regular falling to bottom of Anchor
                                    yOff = 1.5f - (dropRatio * dropRatio * (1.5f + (float)box.getDisplayYOffset()));
                                }
                                applyExactTransformation(entity, (float)box.getDisplayScale(), exactRot, osc + yOff);
                                continue;
                            }
                        }
                    }

                    // Completion (Tick > 28), also when the display is missing
                    if (ticks > 28) {
                        // Completion is reached at tick 29, and also when the floating display is
                        // missing or of the wrong type, since the phases above are then skipped.
                        // Insertion therefore always lasts 29 ticks. The box is marked activated
                        // before updateDisplay, so the display rules see the new state, and
                        // checkRitual runs last with the player who started the insertion.
                        box.setInserting(false);
                        box.setActivated(true);
                        playActivationEffect(box);
                        updateDisplay(box);
                        setSpawnerActive(box.getLocation(), true);
                        saveSpawners();
                        checkRitual(box.getRitualId(), box.getLastActivator());
                    }
                    continue; // Override normal rotation during insertion
                }

                // Standard Rotation & Oscillation
                if (box.getDisplayEntityId() != null) {
                    // The angle is absolute, tickCounter times the rotation speed modulo 360, so
                    // the speed is in degrees per tick. With a speed of 2, a full turn takes 180
                    // ticks.
                    Entity entity = org.bukkit.Bukkit.getEntity(box.getDisplayEntityId());
                    if (entity != null && entity.getType().name().equals("ITEM_DISPLAY")) {
                        applyTransformation(entity, (float)box.getDisplayScale(), (float)box.getRotationSpeed(), osc);
                    }
                }

                if (box.getInnerDisplayEntityId() != null) {
                    Entity entity = org.bukkit.Bukkit.getEntity(box.getInnerDisplayEntityId());
                    if (entity != null && entity.getType().name().equals("ITEM_DISPLAY")) {
                        // The inner item spins at a fixed 20 degrees per tick without bobbing.
                        applyTransformation(entity, (float)(box.getDisplayScale() * 0.8f), 20, 0);
                    }
                }
                
                // Loop ambient particles
                if (box.isShowParticles() && currentAnim != null && !"none".equalsIgnoreCase(currentAnim.getId())) {
                    // Particles need showParticles on and an animation whose id is not "none".
                    // While summoning, the phase comes from the animation's progress instead of
                    // tickCounter.
                    Double progressOverride = null;
                    if (isSummoning) {
                        String rId = box.getRitualId();
                        Long endTime = activeSpawnAnimations.get(rId);
                        if (endTime != null) {
                            long now = System.currentTimeMillis();
                            long totalDuration = 1500L;
                            // The start time is the end time minus 1500 ms. Ending at T+1500 with
                            // now at T+750 gives a progress of 0.5, and the value is clamped to
                            // the range 0 to 1.
                            long elapsed = now - (endTime - totalDuration);
                            progressOverride = (double) elapsed / totalDuration;
                            progressOverride = Math.max(0, Math.min(1, progressOverride));
                        }
                    }
                    playActiveParticles(box, currentAnim, progressOverride);
                }

                // Respawn the floating display if it is missing
                if (!box.isActivated() && !box.isInserting() && !isNotReady && box.getRequiredItem() != null
                        && box.getLocation().getWorld().isChunkLoaded(box.getLocation().getBlockX() >> 4, box.getLocation().getBlockZ() >> 4)
                        && (box.getDisplayEntityId() == null || org.bukkit.Bukkit.getEntity(box.getDisplayEntityId()) == null)) {
                    // Displays are non-persistent, so they are gone once their chunk unloads. For
                    // an inactive, ready box with an item, this recreates the floating display
                    // when its chunk (block coordinates shifted right by 4) is loaded and the
                    // stored entity cannot be found.
                    updateDisplay(box);
                }
            }

            // Cleanup finished spawn animations
            if (!activeSpawnAnimations.isEmpty()) {
                // After an entry expires, that ritual's boxes stop using the summoning animation
                // and the progress override.
                activeSpawnAnimations.entrySet().removeIf(entry -> System.currentTimeMillis() > entry.getValue());
            }
        }, 1L, 1L);
    }

    /**
     * Spawns a single particle at the given offset with no spread or speed. DUST particles need
     * DustOptions built from the effect's colour and size.
     */
    private void spawnParticleInternalManual(Location loc, com.rendazo.ultrarituals.ritual.AnimationEffect anim, double x, double y, double z) {
        if (anim.getParticleType().name().equals("DUST")) {
            org.bukkit.Particle.DustOptions options = new org.bukkit.Particle.DustOptions(anim.getColor(), anim.getSize());
            loc.getWorld().spawnParticle(anim.getParticleType(), loc.clone().add(x, y, z), 1, 0, 0, 0, 0, options);
        } else {
            loc.getWorld().spawnParticle(anim.getParticleType(), loc.clone().add(x, y, z), 1, 0, 0, 0, 0);
        }
    }

    /**
     * Each effect of the animation is drawn once per call, and this is called every tick for every
     * box that shows particles.
     */
    private void playActiveParticles(RitualBox box, Animation anim, Double progressOverride) {
        if (anim == null) return;
        for (AnimationEffect effect : anim.getEffects()) {
            playSingleEffect(box, effect, progressOverride);
        }
    }

    private void playSingleEffect(RitualBox box, AnimationEffect anim, Double progressOverride) {
        Location loc = box.getLocation().clone().add(0.5, 0, 0.5);
        // t is the phase in radians. By default it is tickCounter times 0.1 times the effect speed
        // (tick 100 at speed 1 gives t = 10). During summoning it is the progress times 20, so the
        // shapes sweep from 0 to 20 over the 1500 ms.
        double t = progressOverride != null ? progressOverride * 20 : (tickCounter * 0.1 * anim.getSpeed());
        
        // Effect types are matched without regard to case. An unknown type draws nothing.
        switch (anim.getEffectType().toUpperCase()) {
            // Spawns amount particles scattered within ±spread of the block centre on each axis,
            // with an extra speed of 0.05.
            case "EXPLOSION":
                if (anim.getParticleType().name().equals("DUST")) {
                    org.bukkit.Particle.DustOptions options = new org.bukkit.Particle.DustOptions(anim.getColor(), anim.getSize());
                    loc.getWorld().spawnParticle(anim.getParticleType(), loc, anim.getAmount(), anim.getSpread(), anim.getSpread(), anim.getSpread(), 0.05, options);
                } else {
                    loc.getWorld().spawnParticle(anim.getParticleType(), loc, anim.getAmount(), anim.getSpread(), anim.getSpread(), anim.getSpread(), 0.05);
                }
                break;
            // Places amount points evenly round a ring at the effect height, turned by t. With
            // amount 4 the points sit at 0, π/2, π and 3π/2 plus t. An amount of 0 draws nothing.
            case "CIRCLE":
                for (int i = 0; i < anim.getAmount(); i++) {
                    double angle = (2 * Math.PI * i / anim.getAmount()) + t;
                    double x = Math.cos(angle) * anim.getRadius();
                    double z = Math.sin(angle) * anim.getRadius();
                    spawnParticleInternal(loc, anim, x, anim.getHeight(), z);
                }
                break;
            // Two points on opposite sides, circling at twice t, climb together from 0 toward the
            // height and wrap. The height is floored at 0.1 so the modulo never divides by zero.
            // For example h = 2 and t = 5 give dy = 1, and a negative height sends the climb
            // downward.
            case "DOUBLE_HELIX": {
                double h = anim.getHeight();
                double dy = (Math.abs(t) % Math.max(0.1, Math.abs(h))) * (h < 0 ? -1 : 1);
                double x1 = Math.cos(t * 2) * anim.getRadius();
                double z1 = Math.sin(t * 2) * anim.getRadius();
                double x2 = Math.cos(t * 2 + Math.PI) * anim.getRadius();
                double z2 = Math.sin(t * 2 + Math.PI) * anim.getRadius();
                spawnParticleInternal(loc, anim, x1, dy, z1);
                spawnParticleInternal(loc, anim, x2, dy, z2);
                break;
            }
            // Three points offset by 1 in phase climb and wrap like the helix. Their radius
            // shrinks linearly to zero at full height: with h = 2, r = 1 and t = 0.5, the first
            // point sits at height 0.5 with radius 0.75.
            case "VORTEX":
                for (int i = 0; i < 3; i++) {
                    double h_vort = anim.getHeight();
                    double absH = Math.max(0.1, Math.abs(h_vort));
                    double vy = ((Math.abs(t) + i) % absH) * (h_vort < 0 ? -1 : 1);
                    double vRadius = anim.getRadius() * (1 - (Math.abs(vy) / absH)); 
                    double vx = Math.cos(t * 3 + i) * vRadius;
                    double vz = Math.sin(t * 3 + i) * vRadius;
                    spawnParticleInternal(loc, anim, vx, vy, vz);
                }
                break;
            // Three points on rings of radius r/3, 2r/3 and r. Ring i moves at t divided by i, so
            // outer rings turn more slowly, and all three bob ±0.5 at half their angle.
            case "ORBIT":
                for (int i = 1; i <= 3; i++) {
                    double ot = t * (1.0 / i);
                    double ox = Math.cos(ot) * (anim.getRadius() * i / 3);
                    double oz = Math.sin(ot) * (anim.getRadius() * i / 3);
                    double oy = Math.sin(ot * 0.5) * 0.5;
                    spawnParticleInternal(loc, anim, ox, oy, oz);
                }
                break;
            // Like CIRCLE, but each point also bobs ±0.5, with the bob phase stepping 0.5 radians
            // per point, so a wave runs around the ring.
            case "WAVE":
                for (int i = 0; i < anim.getAmount(); i++) {
                    double angle = (2 * Math.PI * i / anim.getAmount()) + t;
                    double wx = Math.cos(angle) * anim.getRadius();
                    double wz = Math.sin(angle) * anim.getRadius();
                    double wy = Math.sin(t + (i * 0.5)) * 0.5;
                    spawnParticleInternal(loc, anim, wx, wy, wz);
                }
                break;
            // Twenty fixed points on a ring whose radius swings ±0.15 with sin t. The ring pulses
            // but does not turn.
            case "HALO":
                double pulse = Math.sin(t) * 0.15;
                for (int i = 0; i < 20; i++) {
                    double angle = 2 * Math.PI * i / 20;
                    double hx = Math.cos(angle) * (anim.getRadius() + pulse);
                    double hz = Math.sin(angle) * (anim.getRadius() + pulse);
                    spawnParticleInternal(loc, anim, hx, anim.getHeight(), hz);
                }
                break;
            case "HEART":
                // Parametric heart curve
                for (double i = 0; i < 2 * Math.PI; i += Math.PI / 10) {
                    // The classic parametric heart, sampled every π/10. It is scaled by 0.05 times
                    // the radius, raised 1.2 blocks, and its plane turned about the vertical axis
                    // by t. With radius 1 the width reaches ±0.8 blocks.
                    double hx = 16 * Math.pow(Math.sin(i), 3);
                    double hy = 13 * Math.cos(i) - 5 * Math.cos(2 * i) - 2 * Math.cos(3 * i) - Math.cos(4 * i);
                    // Rotate heart around Y axis at radius
                    double rx = hx * Math.cos(t);
                    double rz = hx * Math.sin(t);
                    spawnParticleInternal(loc, anim, rx * 0.05 * anim.getRadius(), (hy * 0.05 * anim.getRadius()) + 1.2, rz * 0.05 * anim.getRadius());
                }
                break;
            // Two strands half a turn apart, with points about 0.2 apart from 0 up to the absolute
            // height. The angle grows by 2 radians per block of height plus t, and a negative
            // height draws the strands downward.
            case "DNA":
                double dh = anim.getHeight();
                double absDH = Math.abs(dh);
                for (int i = 0; i < 2; i++) {
                    double phase = i * Math.PI;
                    for (double dy = 0; dy <= absDH; dy += 0.2) {
                        double angle = dy * 2 + t + phase;
                        double dx = Math.cos(angle) * anim.getRadius();
                        double dz = Math.sin(angle) * anim.getRadius();
                        spawnParticleInternal(loc, anim, dx, dy * (dh < 0 ? -1 : 1), dz);
                    }
                }
                break;
            // Three 20-point rings of radius r, centred 1.2 above the block base. They are tilted
            // about the X axis by 0, 60 and 120 degrees, and the points travel round them with t.
            case "ATOM":
                for (int i = 0; i < 3; i++) {
                    double angleOffset = i * (Math.PI / 3);
                    for (int j = 0; j < 20; j++) {
                        double angle = (2 * Math.PI * j / 20) + t;
                        double x = Math.cos(angle) * anim.getRadius();
                        double y = Math.sin(angle) * Math.cos(angleOffset) * anim.getRadius();
                        double z = Math.sin(angle) * Math.sin(angleOffset) * anim.getRadius();
                        spawnParticleInternal(loc, anim, x, y + 1.2, z);
                    }
                }
                break;
            // Outline of a square with half-width equal to the radius at the effect height,
            // sampled about every 0.2 along each side with four particles per step. The shape does
            // not depend on t.
            case "SQUARE":
                double side = anim.getRadius();
                double squareY = anim.getHeight();
                for (double i = -side; i <= side; i += 0.2) {
                    spawnParticleInternal(loc, anim, i, squareY, side);
                    spawnParticleInternal(loc, anim, i, squareY, -side);
                    spawnParticleInternal(loc, anim, side, squareY, i);
                    spawnParticleInternal(loc, anim, -side, squareY, i);
                }
                break;
            // amount rays turning at half of t, each drawn from the centre out to the radius and
            // climbing 0.5 blocks per block outward.
            case "SUNBEAMS":
                for (int i = 0; i < anim.getAmount(); i++) {
                    double angle = (2 * Math.PI * i / anim.getAmount()) + (t * 0.5);
                    for (double d = 0; d < anim.getRadius(); d += 0.2) {
                        double x = Math.cos(angle) * d;
                        double z = Math.sin(angle) * d;
                        spawnParticleInternal(loc, anim, x, d * 0.5, z);
                    }
                }
                break;
            // A flat ring grows from 0 to the radius while t advances 20, then restarts, with the
            // dust size shrinking to zero. At speed 1 that takes 200 ticks; at t = 5 the ring is a
            // quarter of the radius at three quarters of the size.
            case "SHOCKWAVE":
                double duration = 20.0;
                double progress = (Math.abs(t) % duration) / duration;
                double currentRadius = progress * anim.getRadius();
                float currentSize = (float) (anim.getSize() * (1.0 - progress));
                
                for (int i = 0; i < anim.getAmount(); i++) {
                    double angle = (2 * Math.PI * i / anim.getAmount());
                    double rx = Math.cos(angle) * currentRadius;
                    double rz = Math.sin(angle) * currentRadius;
                    
                    if (anim.getParticleType().name().equals("DUST")) {
                        org.bukkit.Particle.DustOptions options = new org.bukkit.Particle.DustOptions(anim.getColor(), currentSize);
                        loc.getWorld().spawnParticle(anim.getParticleType(), loc.clone().add(rx, 0, rz), 1, 0, 0, 0, 0, options);
                    } else {
                        loc.getWorld().spawnParticle(anim.getParticleType(), loc.clone().add(rx, 0, rz), 1, 0, 0, 0, 0);
                    }
                }
                break;
            // amount points are spread over a sphere using a Fibonacci layout: phi spaces the
            // heights evenly and theta steps by π(1 + √5). The sphere is centred 1 block above the
            // base and grows and fades on the same 20-unit cycle as SHOCKWAVE.
            case "SPHERE_EXPANSION":
                double sDuration = 20.0;
                double sProgress = (Math.abs(t) % sDuration) / sDuration;
                double sCurrentRadius = sProgress * anim.getRadius();
                float sCurrentSize = (float) (anim.getSize() * (1.0 - sProgress));
                
                for (int i = 0; i < anim.getAmount(); i++) {
                    // Fibonacci sphere distribution
                    double phi = Math.acos(1 - 2.0 * (i + 0.5) / anim.getAmount());
                    double theta = Math.PI * (1 + Math.sqrt(5)) * (i + 0.5);
                    
                    double sx = Math.cos(theta) * Math.sin(phi) * sCurrentRadius;
                    double sy = Math.sin(theta) * Math.sin(phi) * sCurrentRadius;
                    double sz = Math.cos(phi) * sCurrentRadius;
                    
                    if (anim.getParticleType().name().equals("DUST")) {
                        org.bukkit.Particle.DustOptions options = new org.bukkit.Particle.DustOptions(anim.getColor(), sCurrentSize);
                        loc.getWorld().spawnParticle(anim.getParticleType(), loc.clone().add(sx, sy + 1.0, sz), 1, 0, 0, 0, 0, options);
                    } else {
                        loc.getWorld().spawnParticle(anim.getParticleType(), loc.clone().add(sx, sy + 1.0, sz), 1, 0, 0, 0, 0);
                    }
                }
                break;
        }
    }

    /**
     * Spawns one particle at the given offset from loc, with zero spread and speed. DUST is
     * detected by enum name and gets DustOptions built from the effect's colour and size.
     */
    private void spawnParticleInternal(Location loc, AnimationEffect anim, double x, double y, double z) {
        if (anim.getParticleType().name().equals("DUST")) {
            Particle.DustOptions options = new Particle.DustOptions(anim.getColor(), anim.getSize());
            loc.getWorld().spawnParticle(anim.getParticleType(), loc.clone().add(x, y, z), 1, 0, 0, 0, 0, options);
        } else {
            loc.getWorld().spawnParticle(anim.getParticleType(), loc.clone().add(x, y, z), 1, 0, 0, 0, 0);
        }
    }

    private void applyTransformation(Entity display, float scale, float rotateY, float oscY) {
        // When rotateY is non-zero, we use the global tickCounter to create a continuous incremental spin.
        // When rotateY is zero (static), we always set it to 0 rotation.
        float currentRot = (tickCounter * rotateY) % 360f;
        applyExactTransformation(display, scale, currentRot, oscY);
    }

    /**
     * Builds a Transformation through reflection: a vertical translation, a left rotation about Y
     * in degrees, a uniform scale and an identity right rotation. If any class or method lookup
     * fails, nothing is applied.
     */
    private void applyExactTransformation(Entity display, float scale, float currentRot, float oscY) {
        try {
            Class<?> vectorClass = Class.forName("org.joml.Vector3f");
            Class<?> quatClass = Class.forName("org.joml.Quaternionf");
            Class<?> transClass = Class.forName("org.bukkit.util.Transformation");
            
            java.lang.reflect.Constructor<?> vecCons = vectorClass.getConstructor(float.class, float.class, float.class);
            java.lang.reflect.Constructor<?> quatCons = quatClass.getConstructor();
            java.lang.reflect.Constructor<?> transCons = transClass.getConstructor(vectorClass, quatClass, vectorClass, quatClass);
            
            // Vertical offset only; the entity's location is the base
            Object translation = vecCons.newInstance(0f, oscY, 0f);
            
            // A fresh quaternion is the identity. It is rotated only for a non-zero angle.
            Object leftRot = quatCons.newInstance();
            if (currentRot != 0) {
                java.lang.reflect.Method rotateYMethod = quatClass.getMethod("rotateY", float.class);
                rotateYMethod.invoke(leftRot, (float) Math.toRadians(currentRot));
            }
            
            Object scaleVec = vecCons.newInstance(scale, scale, scale);
            Object rightRot = quatCons.newInstance();
            
            Object transformation = transCons.newInstance(translation, leftRot, scaleVec, rightRot);
            java.lang.reflect.Method setTrans = display.getClass().getMethod("setTransformation", transClass);
            setTrans.invoke(display, transformation);
            
            try {
                // A one-tick interpolation starting at once lets clients blend between the
                // per-tick updates instead of snapping. Failures here leave the transformation
                // already applied.
                display.getClass().getMethod("setInterpolationDuration", int.class).invoke(display, 1);
                display.getClass().getMethod("setInterpolationDelay", int.class).invoke(display, 0);
            } catch (Exception ignored) {}
        } catch (Exception ignored) {}
    }

    /**
     * A burst played once when an insertion completes. Each effect of the activation animation (or
     * "explosion" as fallback) plays its sound at volume and pitch 1 and 30 particles around the
     * block centre. The ritual's altar-filled sounds follow, then ash particles.
     */
    public void playActivationEffect(RitualBox box) {
        Animation anim = plugin.getAnimationManager().getAnimation(box.getActivationAnimationId());
        if (anim == null) anim = plugin.getAnimationManager().getAnimation("explosion");
        
        Location loc = box.getLocation().clone().add(0.5, 0.5, 0.5);
        if (anim != null) {
            for (AnimationEffect effect : anim.getEffects()) {
                if (effect.getSoundType() != null) {
                    loc.getWorld().playSound(loc, effect.getSoundType(), 1f, 1f);
                }
                if (effect.getParticleType().name().equals("DUST")) {
                    org.bukkit.Particle.DustOptions options = new org.bukkit.Particle.DustOptions(effect.getColor(), effect.getSize());
                    loc.getWorld().spawnParticle(effect.getParticleType(), loc, 30, 0.5, 0.5, 0.5, 0.1, options);
                } else {
                    loc.getWorld().spawnParticle(effect.getParticleType(), loc, 30, 0.5, 0.5, 0.5, 0.1);
                }
            }
        }
        
        // Modular sounds from Ritual
        if (box.getRitualId() != null) {
            com.rendazo.ultrarituals.ritual.Ritual ritual = plugin.getRitualManager().getRitual(box.getRitualId());
            if (ritual != null) {
                playSoundList(loc, ritual.getAltarFilledSounds());
            }
        }
        
        try {
            // Particle types are looked up by name. If ASH is unknown, the exception also skips
            // WHITE_ASH, since both share one try.
            loc.getWorld().spawnParticle(org.bukkit.Particle.valueOf("ASH"), loc, 150, 0.5, 0.5, 0.5, 0.2);
            loc.getWorld().spawnParticle(org.bukkit.Particle.valueOf("WHITE_ASH"), loc, 50, 0.5, 0.5, 0.5, 0.2);
        } catch (Exception e) {
            // Particle type not available
        }
    }

    /**
     * The ritual must exist and have both a spawn location and a mob name. Its boxes are found by
     * scanning activeBoxes, not the ritual's altar list, so only registered boxes count. The spawn
     * fires only when at least one matching box exists and all of them are activated.
     */
    public void checkRitual(String ritualId, Player activator) {
        com.rendazo.ultrarituals.ritual.Ritual ritual = plugin.getRitualManager().getRitual(ritualId);
        if (ritual == null || ritual.getSpawnLocation() == null || ritual.getMobName() == null) return;
        
        boolean allActivated = true;
        java.util.List<RitualBox> ritualBoxes = new java.util.ArrayList<>();
        for (RitualBox box : activeBoxes.values()) {
            if (ritualId.equals(box.getRitualId())) {
                ritualBoxes.add(box);
                if (!box.isActivated()) {
                    allActivated = false;
                }
            }
        }

        if (allActivated && !ritualBoxes.isEmpty()) {
            org.bukkit.Location spawnLoc = ritual.getSpawnLocation();
            
            // Play activation sounds
            playSoundList(spawnLoc, ritual.getRitualActivatedSounds());
            
            // The delay is in seconds. -1 takes ritual.spawn_delay from the global config,
            // defaulting to 3, and it becomes 3 × 20 = 60 ticks below.
            int spawnDelay = ritual.getSpawnDelay();
            if (spawnDelay == -1) { // -1 means use global config
                spawnDelay = plugin.getConfigManager().getConfig().getInt("ritual.spawn_delay", 3);
            }

            // Schedule the spawn and commands with delay
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // Start cinematic animation call
                activeSpawnAnimations.put(ritual.getId(), System.currentTimeMillis() + 1500);
                
                // Inside the delayed task, the summoning entry put just above lasts 1500 ms.
                // Sounds, mob spawn, messages, cooldown reset, deactivation, save and activation
                // commands follow in that order. ritualBoxes is the list captured when the check
                // ran.
                playSoundList(ritual.getSpawnLocation(), ritual.getSummoningStartedSounds());
                playSoundList(ritual.getSpawnLocation(), ritual.getSpawnSounds());
                
                try {
                    // The mob is spawned by name through the MythicBukkit API helper, and its UUID
                    // is stored on the ritual. An exception is logged and the rest of the task
                    // still runs.
                    org.bukkit.entity.Entity spawned = io.lumine.mythic.bukkit.MythicBukkit.inst().getAPIHelper().spawnMythicMob(ritual.getMobName(), ritual.getSpawnLocation());
                    if (spawned != null) {
                        ritual.setActiveBossId(spawned.getUniqueId());
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Error spawning ritual mob: " + e.getMessage());
                }
                
                // Broadcast instant activation message
                Location center = ritual.getSpawnLocation();
                // Messages go out only if the spawn location still has a world when the task runs.
                if (center != null && center.getWorld() != null) {
                    broadcastMessageSet(ritual, ritual.getRitualActivationMessages(), activator);
                }
                
                // Reset cooldown to 0
                ritual.setCooldownUntil(0L);
                
                // Deactivate all anchors in this ritual
                for (RitualBox box : ritualBoxes) {
                    // Each deactivation saves on its own, and the save below runs once more after
                    // all of them.
                    deactivateBox(box);
                }
                saveSpawners();

                // Activation commands start at index 0, with the activating player for
                // placeholders and player-run commands.
                executeCommandList(ritual, activator, ritual.getActivationCommands(), 0);
            }, (long) spawnDelay * 20L);
        }
    }

    public void deactivateBox(RitualBox box) {
        // The flag is cleared before updateDisplay, so the inner item and block overlay are
        // removed, and the floating item returns under the inactive rules.
        box.setActivated(false);
        
        // Remove overlays and restore real block visual
        updateDisplay(box);
        setSpawnerActive(box.getLocation(), false);
        
        saveSpawners();
    }

    /**
     * Removes every box's display entities but leaves their stored ids and the map untouched. A
     * later updateDisplay finds the ids unresolved and spawns new entities.
     */
    public void removeAllDisplays() {
        for (RitualBox box : activeBoxes.values()) {
            if (box.getDisplayEntityId() != null) {
                Entity entity = org.bukkit.Bukkit.getEntity(box.getDisplayEntityId());
                if (entity != null) entity.remove();
            }
            if (box.getInnerDisplayEntityId() != null) {
                Entity entity = org.bukkit.Bukkit.getEntity(box.getInnerDisplayEntityId());
                if (entity != null) entity.remove();
            }
            if (box.getBlockDisplayEntityId() != null) {
                Entity entity = org.bukkit.Bukkit.getEntity(box.getBlockDisplayEntityId());
                if (entity != null) entity.remove();
            }
        }
    }

    public NamespacedKey getBoxKey() {
        return boxKey;
    }

    /**
     * Each entry has the form NAME:volume:pitch:delayTicks. Missing fields default to 1, 1 and 0,
     * so "entity_wither_spawn:0.8:1.2:40" plays 40 ticks later at volume 0.8 and pitch 1.2. The
     * colon separates fields, so entries must use the bare enum name. Invalid entries are skipped
     * one by one.
     */
    public void playSoundList(Location loc, java.util.List<String> sounds) {
        if (loc == null || loc.getWorld() == null || sounds == null) return;
        
        for (String soundStr : sounds) {
            try {
                String[] parts = soundStr.split(":");
                Sound sound = Sound.valueOf(parts[0].toUpperCase());
                float vol = parts.length > 1 ? Float.parseFloat(parts[1]) : 1.0f;
                float pitch = parts.length > 2 ? Float.parseFloat(parts[2]) : 1.0f;
                long delay = parts.length > 3 ? Long.parseLong(parts[3]) : 0;

                if (delay <= 0) {
                    loc.getWorld().playSound(loc, sound, vol, pitch);
                } else {
                    // A delayed sound checks the world again when it fires and plays at the same
                    // location.
                    plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                        if (loc.getWorld() != null) {
                            loc.getWorld().playSound(loc, sound, vol, pitch);
                        }
                    }, delay);
                }
            } catch (Exception e) {
                // Invalid sound or format
            }
        }
    }

    /**
     * Completion commands use the killer as the player for placeholders and player-run commands.
     */
    public void executeCompletionCommands(com.rendazo.ultrarituals.ritual.Ritual ritual, Player killer) {
        executeCommandList(ritual, killer, ritual.getCompletionCommands(), 0);
    }

    private void executeCommandList(com.rendazo.ultrarituals.ritual.Ritual ritual, Player player, java.util.List<String> commands, int index) {
        // Runs entries in order by recursing on index. A "delay N" entry waits N seconds before
        // running the next entry; every other entry runs and recurses at once. For example, ["say
        // a", "delay 5", "say b"] runs a now and b 100 ticks later.
        if (commands == null || index >= commands.size()) return;
        
        String entry = commands.get(index);
        // Check for delay: command
        if (entry.toLowerCase().startsWith("delay ")) {
            try {
                // Only the first word after "delay " is parsed, so "delay 5 seconds" waits 5
                // seconds. A value that does not parse skips the delay and goes straight on.
                String val = entry.substring(6).split(" ")[0];
                int seconds = Integer.parseInt(val);
                // Schedule the NEXT command after delay
                plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                    executeCommandList(ritual, player, commands, index + 1);
                }, (long) seconds * 20L);
            } catch (Exception e) {
                // Bad delay format, skip and continue
                executeCommandList(ritual, player, commands, index + 1);
            }
        } else {
            // Normal command
            runSingleCommand(ritual, player, entry);
            // Continue to next immediately
            executeCommandList(ritual, player, commands, index + 1);
        }
    }

    /**
     * Shows title, subtitle and action bar to players in the centre's world within the ritual's
     * message radius, then sends each chat line through broadcastRitualMessage, which formats it
     * and checks the same radius. Without a spawn location, the first altar is the centre.
     */
    public void broadcastMessageSet(com.rendazo.ultrarituals.ritual.Ritual ritual, com.rendazo.ultrarituals.ritual.Ritual.MessageSet ms, Player activator) {
        if (ms == null) return;
        
        org.bukkit.Location center = ritual.getSpawnLocation();
        if (center == null && !ritual.getAltars().isEmpty()) {
            center = ritual.getAltars().get(0).getLocation();
        }

        if (center != null && center.getWorld() != null) {
            // Distances are compared squared, so a radius of 50 becomes 2500.
            double radiusSq = ritual.getMessageRadius() * ritual.getMessageRadius();
            
            // Pre-format strings with ritual context once
            String t = formatWithPlaceholders(ritual, ms.getTitle(), activator);
            String s = formatWithPlaceholders(ritual, ms.getSubtitle(), activator);
            String v = formatWithPlaceholders(ritual, ms.getActionBar(), activator);

            for (Player player : center.getWorld().getPlayers()) {
                if (player.getLocation().distanceSquared(center) <= radiusSq) {
                    // A title goes out when either the title or the subtitle has text, with 10
                    // ticks fade-in, 70 ticks stay and 20 ticks fade-out.
                    if (!t.isEmpty() || !s.isEmpty()) {
                        player.sendTitle(t, s, 10, 70, 20);
                    }
                    if (!v.isEmpty()) {
                        player.spigot().sendMessage(net.md_5.bungee.api.ChatMessageType.ACTION_BAR, 
                            new net.md_5.bungee.api.chat.TextComponent(v));
                    }
                }
            }
            
            for (String msg : ms.getChat()) {
                broadcastRitualMessage(ritual, msg, activator);
            }
        }
    }

    private String formatWithPlaceholders(com.rendazo.ultrarituals.ritual.Ritual ritual, String msg, Player activator) {
        // Returning an empty string for null input lets callers test isEmpty without null checks.
        if (msg == null || msg.isEmpty()) return "";
        // The ritual manager's format runs first, then %player% is filled only when there is an
        // activator.
        String s = plugin.getRitualManager().format(msg); 
        if (activator != null) s = s.replace("%player%", activator.getName());
        
        // Counts altars that are activated or still inserting. With three altars, one activated
        // and one inserting, %active_altars% becomes 2 and %total_altars% 3.
        int total = ritual.getAltars().size();
        int active = 0;
        for (RitualBox b : ritual.getAltars()) {
            if (b.isActivated() || b.isInserting()) {
                active++;
            }
        }

        return s.replace("%active_altars%", String.valueOf(active))
                .replace("%total_altars%", String.valueOf(total))
                .replace("%ritual_id%", ritual.getId())
                .replace("%ritual%", ritual.getId()) // support both aliases
                .replace("%ritual_name%", ritual.getDisplayName())
                .replace("%ritual_active%", ritual.isBossAlive() ? "true" : "false");
    }

    /**
     * Sends one formatted chat line to players in range, using the same centre and radius rules as
     * broadcastMessageSet. Null or empty messages send nothing.
     */
    public void broadcastRitualMessage(com.rendazo.ultrarituals.ritual.Ritual ritual, String message, Player activator) {
        if (message == null || message.isEmpty()) return;
        org.bukkit.Location center = ritual.getSpawnLocation();
        if (center == null && !ritual.getAltars().isEmpty()) {
            center = ritual.getAltars().get(0).getLocation();
        }

        if (center != null && center.getWorld() != null) {
            double radiusSq = ritual.getMessageRadius() * ritual.getMessageRadius();
            String finalMsg = formatWithPlaceholders(ritual, message, activator);
            for (Player player : center.getWorld().getPlayers()) {
                if (player.getLocation().distanceSquared(center) <= radiusSq) {
                    player.sendMessage(finalMsg);
                }
            }
        }
    }

    /**
     * Prefixes are matched without regard to case: "command:" or "command " run as the activating
     * player, "console_command:" or "console_command " run as the console, and an entry without a
     * prefix also runs as the player. Each substring length equals its prefix length, for example
     * 17 for "console_command: ".
     */
    private void runSingleCommand(com.rendazo.ultrarituals.ritual.Ritual ritual, Player activator, String entry) {
        String cmd = entry;
        boolean isConsole = false;

        // Parse the prefix properly
        if (cmd.toLowerCase().startsWith("command: ")) {
            cmd = cmd.substring(9);
        } else if (cmd.toLowerCase().startsWith("command ")) {
            cmd = cmd.substring(8);
        } else if (cmd.toLowerCase().startsWith("console_command: ")) {
            cmd = cmd.substring(17);
            isConsole = true;
        } else if (cmd.toLowerCase().startsWith("console_command ")) {
            cmd = cmd.substring(16);
            isConsole = true;
        }
        
        // Both %player% and <player> are filled only when there is an activator; otherwise they
        // stay in the command text.
        if (activator != null) {
            cmd = cmd.replace("%player%", activator.getName())
                     .replace("<player>", activator.getName());
        }
        cmd = cmd.replace("%ritual_id%", ritual.getId());
        
        if (isConsole) {
            org.bukkit.Bukkit.dispatchCommand(org.bukkit.Bukkit.getConsoleSender(), cmd);
        } else {
            // A player command needs an online activator. Otherwise it is silently skipped.
            if (activator != null && activator.isOnline()) {
                activator.performCommand(cmd);
            }
        }
    }
}
