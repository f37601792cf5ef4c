// Stand-in for an entity of the stand-in world; it exists until it is removed or killed. Mob is a living
// entity (a MythicMobs boss), DisplayEntity keeps what a display entity is given.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Display;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Transformation;

/**
 * Equality is object identity here, while Bukkit's entity objects compare equal by entity id.
 */
public class StandInEntity implements org.bukkit.entity.Entity {
    private final UUID id;
    private final EntityType type;
    private Location location;
    private boolean persistent = true;
    private final StandInData data = new StandInData();

    public StandInEntity(UUID id, EntityType type, Location location) {
        this.id = id;
        this.type = type;
        this.location = location;
    }

    @Override public UUID getUniqueId() { return id; }
    @Override public EntityType getType() { return type; }
    @Override public Location getLocation() { return location.clone(); }
    @Override public World getWorld() { return location.getWorld(); }
    @Override public void setPersistent(boolean persistent) { this.persistent = persistent; }
    @Override public boolean isPersistent() { return persistent; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    @Override
    public void remove() {
        ((StandInWorld) location.getWorld()).removeEntity(this);
    }

    public static class Mob extends StandInEntity implements LivingEntity {
        private final String name;
        private Player killer;

        public Mob(EntityType type, Location location, String name) {
            this(UUID.randomUUID(), type, location, name);
        }

        public Mob(UUID id, EntityType type, Location location, String name) {
            super(id, type, location);
            this.name = name;
        }

        public String getName() { return name; }
        @Override public Player getKiller() { return killer; }

        void setKiller(Player killer) { this.killer = killer; }
    }

    public static class DisplayEntity extends StandInEntity implements Display {
        private Display.Brightness brightness;
        private Transformation transformation;
        private int interpolationDuration;
        private int interpolationDelay;

        public DisplayEntity(EntityType type, Location location) {
            super(UUID.randomUUID(), type, location);
        }

        public void setBrightness(Display.Brightness brightness) { this.brightness = brightness; }
        public Transformation getTransformation() { return transformation; }
        public void setTransformation(Transformation transformation) { this.transformation = transformation; }
        public void setInterpolationDuration(int ticks) { this.interpolationDuration = ticks; }
        public void setInterpolationDelay(int ticks) { this.interpolationDelay = ticks; }
    }
}
