// Stand-in for the Spigot API's Location: a point in a world, equal by world and coordinates.
package org.bukkit;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.block.Block;

public class Location implements Cloneable {
    private World world;
    private double x, y, z;
    private float yaw, pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Block getBlock() {
        return world.getBlockAt(getBlockX(), getBlockY(), getBlockZ());
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /**
     * Ignores the worlds; Spigot throws IllegalArgumentException for a null location or one in
     * another world.
     */
    public double distanceSquared(Location other) {
        return (x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z);
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("world", world.getName());
        map.put("x", x);
        map.put("y", y);
        map.put("z", z);
        // Yaw and pitch are stored as doubles here; Spigot stores them as floats.
        map.put("yaw", (double) yaw);
        map.put("pitch", (double) pitch);
        return map;
    }

    public static Location deserialize(Map<?, ?> map) {
        // An unknown world name gives a null world here, where Spigot throws
        // IllegalArgumentException.
        return new Location(Bukkit.getWorld(String.valueOf(map.get("world"))),
                ((Number) map.get("x")).doubleValue(), ((Number) map.get("y")).doubleValue(),
                ((Number) map.get("z")).doubleValue(), ((Number) map.get("yaw")).floatValue(),
                ((Number) map.get("pitch")).floatValue());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Location other)) return false;
        return Objects.equals(world, other.world) && x == other.x && y == other.y && z == other.z
                && yaw == other.yaw && pitch == other.pitch;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return String.format("%s %.1f %.1f %.1f", world == null ? "?" : world.getName(), x, y, z);
    }
}
