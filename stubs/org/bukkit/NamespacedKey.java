// Stand-in for the Spigot API's NamespacedKey: namespace:key, the namespace being the plug-in's name in lower case.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(String namespace, String key) {
        // Lower-cases silently; Spigot's two-string constructor throws on upper-case or other
        // invalid characters.
        this.namespace = namespace.toLowerCase(Locale.ROOT);
        this.key = key.toLowerCase(Locale.ROOT);
    }

    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName(), key);
    }

    public static NamespacedKey fromString(String text) {
        String[] parts = text.split(":", 2);
        return parts.length == 2 ? new NamespacedKey(parts[0], parts[1]) : new NamespacedKey("minecraft", text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
