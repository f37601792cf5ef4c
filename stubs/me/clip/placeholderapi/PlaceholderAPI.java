// Stand-in for the PlaceholderAPI plug-in: replaces each %identifier_params% through the registered expansion.
package me.clip.placeholderapi;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPI extends JavaPlugin {
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");
    private static PlaceholderAPI instance;
    private final Map<String, PlaceholderExpansion> expansions = new HashMap<>();

    public PlaceholderAPI() {
        instance = this;
    }

    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        instance.expansions.put(expansion.getIdentifier().toLowerCase(), expansion);
        return true;
    }

    public static String setPlaceholders(Player player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = instance.expansions.get(m.group(1).toLowerCase());
            // Only onPlaceholderRequest is asked here. Real PlaceholderAPI calls onRequest with an
            // OfflinePlayer, which passes online players to onPlaceholderRequest.
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, m.group(2));
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(out);
        return out.toString();
    }
}
