// Stand-in for a block of the stand-in world, and for block data (trial spawner state, respawn anchor charges)
// in the minecraft:name[key=value] form.
package standin;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.block.data.type.TrialSpawner;

public class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override public Material getType() { return world.getData(x, y, z).getMaterial(); }
    /**
     * Stores the type with no physics update; Bukkit's one-argument setType applies physics.
     */
    @Override public void setType(Material type) { world.setData(x, y, z, create(type)); }
    @Override public BlockData getBlockData() { return ((Data) world.getData(x, y, z)).copy(); }
    @Override public void setBlockData(BlockData data) { world.setData(x, y, z, ((Data) data).copy()); }
    @Override public Location getLocation() { return new Location(world, x, y, z); }

    static Data create(Material material) {
        return switch (material) {
            case TRIAL_SPAWNER -> new Spawner();
            case RESPAWN_ANCHOR -> new Anchor();
            default -> new Data(material);
        };
    }

    // minecraft:name[key=value,...]
    static Data parse(String text) {
        String s = text.startsWith("minecraft:") ? text.substring(10) : text;
        int open = s.indexOf('[');
        Data data = create(Material.valueOf((open < 0 ? s : s.substring(0, open)).toUpperCase(Locale.ROOT)));
        if (open >= 0) {
            // Property names and values are taken as written, while Bukkit's createBlockData
            // throws IllegalArgumentException for a property the block does not have.
            for (String pair : s.substring(open + 1, s.length() - 1).split(",")) {
                String[] kv = pair.split("=", 2);
                data.states.put(kv[0].trim(), kv[1].trim());
            }
        }
        return data;
    }

    /**
     * Data does not override equals, so two instances with the same material and states are
     * unequal, unlike Bukkit block data.
     */
    static class Data implements BlockData {
        private final Material material;
        final Map<String, String> states = new TreeMap<>();

        Data(Material material) {
            this.material = material;
        }

        @Override public Material getMaterial() { return material; }

        @Override
        public String getAsString() {
            String name = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
            // Plain Data shows only the states given to parse, while Bukkit's getAsString lists
            // every property of the block.
            if (states.isEmpty()) return name;
            StringBuilder sb = new StringBuilder(name).append('[');
            states.forEach((k, v) -> sb.append(k).append('=').append(v).append(','));
            return sb.substring(0, sb.length() - 1) + "]";
        }

        Data copy() {
            Data copy = create(material);
            copy.states.putAll(states);
            return copy;
        }
    }

    static class Spawner extends Data implements TrialSpawner {
        Spawner() {
            super(Material.TRIAL_SPAWNER);
            states.put("trial_spawner_state", "inactive");
        }

        @Override public State getTrialSpawnerState() { return State.valueOf(states.get("trial_spawner_state").toUpperCase(Locale.ROOT)); }
        @Override public void setTrialSpawnerState(State state) { states.put("trial_spawner_state", state.name().toLowerCase(Locale.ROOT)); }
    }

    static class Anchor extends Data implements RespawnAnchor {
        Anchor() {
            super(Material.RESPAWN_ANCHOR);
            states.put("charges", "0");
        }

        @Override public int getCharges() { return Integer.parseInt(states.get("charges")); }
        @Override public int getMaximumCharges() { return 4; }

        @Override
        public void setCharges(int charges) {
            if (charges < 0 || charges > getMaximumCharges()) throw new IllegalArgumentException("charges: " + charges);
            states.put("charges", String.valueOf(charges));
        }
    }
}
