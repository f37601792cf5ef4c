// Stand-in for a Minecraft world: blocks by coordinates, entities, players; sounds are printed as they play and
// particles counted until the console asks. Blocks and persistent mobs are kept in world.yml across restarts.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;

public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final File file;
    private final Map<String, BlockData> blocks = new HashMap<>();
    private final List<StandInEntity> entities = new ArrayList<>();
    private final Map<String, Integer> particles = new TreeMap<>();

    public StandInWorld(StandInServer server, String name, File file) {
        this.server = server;
        this.name = name;
        this.file = file;
    }

    @Override public String getName() { return name; }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    BlockData getData(int x, int y, int z) {
        BlockData data = blocks.get(key(x, y, z));
        return data != null ? data : StandInBlock.parse("minecraft:air");
    }

    void setData(int x, int y, int z, BlockData data) {
        if (data.getMaterial() == org.bukkit.Material.AIR) blocks.remove(key(x, y, z));
        else blocks.put(key(x, y, z), data);
    }

    private static String key(int x, int y, int z) {
        return x + "," + y + "," + z;
    }

    public <T extends StandInEntity> T addEntity(T entity) {
        entities.add(entity);
        return entity;
    }

    void removeEntity(StandInEntity entity) {
        entities.remove(entity);
    }

    public List<StandInEntity> getEntities() {
        return new ArrayList<>(entities);
    }

    public Entity getEntity(UUID id) {
        for (StandInEntity entity : entities) if (entity.getUniqueId().equals(id)) return entity;
        return null;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> cls) {
        List<T> found = new ArrayList<>();
        for (StandInEntity entity : entities) if (cls.isInstance(entity)) found.add(cls.cast(entity));
        return found;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> cls) {
        if (cls == ItemDisplay.class) return cls.cast(addEntity(new ItemDisplay(location.clone())));
        if (cls == BlockDisplay.class) return cls.cast(addEntity(new BlockDisplay(location.clone())));
        throw new IllegalArgumentException("The stand-in world cannot spawn " + cls.getSimpleName());
    }

    @Override
    public List<Player> getPlayers() {
        return getEntitiesByClass(Player.class).stream().toList();
    }

    // The stand-in's chunks are always loaded; unloadChunks() does what unloading and loading them again does:
    // non-persistent entities are not saved with their chunk, so they are gone
    @Override
    public boolean isChunkLoaded(int x, int z) {
        return true;
    }

    public void unloadChunks() {
        entities.removeIf(entity -> !entity.isPersistent());
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        server.print(String.format("sound %s at %d %d %d (volume %.1f, pitch %.1f)", sound,
                location.getBlockX(), location.getBlockY(), location.getBlockZ(), volume, pitch));
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        particles.merge(particle.name(), count, Integer::sum);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra, T data) {
        // The data is dropped without the check Bukkit makes against the particle's data type,
        // which throws IllegalArgumentException on a mismatch.
        spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, extra);
    }

    // The particles drawn since the last call, counted by type
    public Map<String, Integer> takeParticles() {
        Map<String, Integer> drawn = new TreeMap<>(particles);
        particles.clear();
        return drawn;
    }

    void load() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
        if (config.contains("blocks")) {
            for (String key : config.getConfigurationSection("blocks").getKeys(false)) {
                blocks.put(key, StandInBlock.parse(config.getString("blocks." + key)));
            }
        }
        List<?> mobs = config.getList("mobs");
        for (Object o : mobs == null ? List.of() : mobs) {
            Map<?, ?> mob = (Map<?, ?>) o;
            addEntity(new StandInEntity.Mob(UUID.fromString(String.valueOf(mob.get("uuid"))),
                    EntityType.valueOf(String.valueOf(mob.get("type"))),
                    Location.deserialize((Map<?, ?>) mob.get("location")), String.valueOf(mob.get("name"))));
        }
    }

    void save() {
        YamlConfiguration config = new YamlConfiguration();
        blocks.forEach((key, data) -> config.set("blocks." + key, data.getAsString()));
        List<Map<String, Object>> mobs = new ArrayList<>();
        for (StandInEntity entity : entities) {
            // Only non-player mobs are written, and only their uuid, type, name and location.
            // Display entities and every entity's persistent data are therefore lost on restart,
            // unlike a Bukkit world, which saves persistent entities with their data in the chunk.
            if (entity instanceof StandInEntity.Mob mob && !(entity instanceof Player) && mob.isPersistent()) {
                Map<String, Object> saved = new LinkedHashMap<>();
                saved.put("uuid", mob.getUniqueId().toString());
                saved.put("type", mob.getType().name());
                saved.put("name", mob.getName());
                saved.put("location", mob.getLocation());
                mobs.add(saved);
            }
        }
        config.set("mobs", mobs);
        try {
            config.save(file);
        } catch (IOException e) {
            server.print("Could not save the world: " + e.getMessage());
        }
    }
}
