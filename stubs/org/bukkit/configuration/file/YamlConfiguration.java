// Stand-in for the Spigot API's YamlConfiguration, on snakeyaml.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public YamlConfiguration() {
        this(new LinkedHashMap<>());
    }

    YamlConfiguration(Map<String, Object> root) {
        super(root);
    }

    public YamlConfigurationOptions options() {
        return options;
    }

    // A missing or unreadable file gives an empty configuration
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.exists()) return new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            Object loaded = new Yaml().load(reader);
            return loaded instanceof Map ? new YamlConfiguration((Map<String, Object>) plain(loaded)) : new YamlConfiguration();
        } catch (Exception e) {
            // A read or parse error is dropped silently here, whereas Spigot's loadConfiguration
            // logs it at SEVERE before returning the empty configuration.
            return new YamlConfiguration();
        }
    }

    public void save(File file) throws IOException {
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        StringBuilder out = new StringBuilder();
        if (options.header() != null) {
            for (String line : options.header().split("\n")) out.append("# ").append(line).append('\n');
        }
        if (!root.isEmpty()) out.append(new Yaml(dumper).dump(plain(root)));
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), out.toString());
    }

    // Nested maps with string keys, lists, and Locations and ItemStacks as their serialized maps
    private static Object plain(Object value) {
        if (value instanceof Location loc) return loc.serialize();
        if (value instanceof ItemStack item) return plain(item.serialize());
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((k, v) -> copy.put(String.valueOf(k), plain(v)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            for (Object o : list) copy.add(plain(o));
            return copy;
        }
        return value;
    }
}
