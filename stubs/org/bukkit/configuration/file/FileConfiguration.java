// Stand-in for the Spigot API's FileConfiguration: values by dotted path in nested maps; Location and ItemStack
// are kept as they are set and read back from their serialized maps.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public abstract class FileConfiguration implements ConfigurationSection {
    protected final Map<String, Object> root;

    protected FileConfiguration(Map<String, Object> root) {
        this.root = root;
    }

    /**
     * An empty path looks up the key "" in the root map and usually gives null, whereas Spigot's
     * get("") returns the section itself.
     */
    public Object get(String path) {
        Object current = root;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) return null;
            current = map.get(part);
        }
        return current;
    }

    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> map = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                map.put(parts[i], next);
            }
            map = (Map<String, Object>) next;
        }
        if (value == null) map.remove(parts[parts.length - 1]);
        else map.put(parts[parts.length - 1], value);
    }

    public boolean contains(String path) { return get(path) != null; }

    public String getString(String path) { return getString(path, null); }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path) { return getInt(path, 0); }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    public double getDouble(String path) { return getDouble(path, 0); }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean getBoolean(String path) { return getBoolean(path, false); }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o != null) result.add(o.toString());
        }
        return result;
    }

    public Location getLocation(String path) {
        Object value = get(path);
        if (value instanceof Map<?, ?> map) return Location.deserialize(map);
        return value instanceof Location loc ? loc : null;
    }

    public ItemStack getItemStack(String path) {
        Object value = get(path);
        if (value instanceof Map<?, ?> map) return ItemStack.deserialize(map);
        return value instanceof ItemStack item ? item : null;
    }

    @SuppressWarnings("unchecked")
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new YamlConfiguration((Map<String, Object>) map) : null;
    }

    /**
     * The deep flag is ignored and only the top-level keys come back, whereas Spigot's
     * getKeys(true) also lists every nested path.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(root.keySet());
    }
}
