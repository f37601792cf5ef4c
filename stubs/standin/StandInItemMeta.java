// Stand-in for an item's meta: display name, lore, custom model data and persistent data.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private StandInData data = new StandInData();

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { this.displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    @Override public void setCustomModelData(Integer data) { this.customModelData = data; }
    @Override public StandInData getPersistentDataContainer() { return data; }

    public boolean isEmpty() {
        return displayName == null && !hasLore() && customModelData == null && data.isEmpty();
    }

    @Override
    public StandInItemMeta clone() {
        StandInItemMeta copy = new StandInItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.customModelData = customModelData;
        copy.data = data.copy();
        return copy;
    }

    /**
     * The keys name, lore, custom_model_data and data are this stub's own; Bukkit's meta
     * serializes under keys such as display-name and custom-model-data.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        if (displayName != null) map.put("name", displayName);
        if (hasLore()) map.put("lore", lore);
        if (customModelData != null) map.put("custom_model_data", customModelData);
        if (!data.isEmpty()) map.put("data", data.serialize());
        return map;
    }

    public static StandInItemMeta deserialize(Map<?, ?> map) {
        StandInItemMeta meta = new StandInItemMeta();
        if (map.get("name") != null) meta.displayName = String.valueOf(map.get("name"));
        if (map.get("lore") instanceof List<?> lore) meta.lore = lore.stream().map(String::valueOf).toList();
        if (map.get("custom_model_data") instanceof Number n) meta.customModelData = n.intValue();
        if (map.get("data") instanceof Map<?, ?> data) meta.data = StandInData.deserialize(data);
        return meta;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInItemMeta m && Objects.equals(displayName, m.displayName)
                && Objects.equals(hasLore() ? lore : null, m.hasLore() ? m.lore : null)
                && Objects.equals(customModelData, m.customModelData) && data.equals(m.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, customModelData);
    }

    @Override
    public String toString() {
        // Only the quoted name and the lore lines joined by " | " are printed; Bukkit's meta
        // prints its serialized fields instead.
        return (displayName == null ? "" : "\"" + displayName + "\"") + (hasLore() ? " " + String.join(" | ", lore) : "");
    }
}
