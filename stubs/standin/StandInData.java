// Stand-in for a persistent data container: values by namespaced key.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandInData implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // The value is kept as given and the type argument is ignored; Bukkit stores the form made
        // by the type's toPrimitive.
        values.put(key, value);
    }

    boolean isEmpty() { return values.isEmpty(); }

    StandInData copy() {
        StandInData copy = new StandInData();
        copy.values.putAll(values);
        return copy;
    }

    Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k.toString(), v));
        return map;
    }

    static StandInData deserialize(Map<?, ?> map) {
        StandInData data = new StandInData();
        map.forEach((k, v) -> data.values.put(NamespacedKey.fromString(String.valueOf(k)), v));
        return data;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInData other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
