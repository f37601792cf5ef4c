/*
 * Builds named particle animations from the YAML files in the plugin's animations folder. Each
 * load first writes a types.txt reference and sample animation files when they are absent. It then
 * parses every .yml file into an Animation keyed by its file name without the extension. A file
 * either holds an "effects" list of maps, each becoming one AnimationEffect, or flat top-level
 * keys describing a single effect. Lookups by id ignore case.
 */
package com.rendazo.ultrarituals.ritual;

import com.rendazo.ultrarituals.UltraRituals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.file.YamlConfiguration;

public class AnimationManager {
    private final UltraRituals plugin;
    private final Map<String, Animation> animations = new HashMap<>();

    public AnimationManager(UltraRituals plugin) {
        this.plugin = plugin;
        loadAnimations();
    }

    public void loadAnimations() {
        // Clearing first means files deleted since the last load no longer resolve after a reload.
        animations.clear();
        File dir = new File(plugin.getDataFolder(), "animations");
        if (!dir.exists()) dir.mkdirs();

        createDocumentationFile(dir);
        // Runs on every load, so deleted sample files are recreated while edited ones are left
        // alone.
        createDefaultAnimations(); // Generate samples

        File[] files = dir.listFiles((d, name) -> name.endsWith(".yml"));
        // listFiles returns null when the path is not a readable directory, leaving the map empty.
        if (files == null) return;

        for (File file : files) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            String id = file.getName().replace(".yml", "");
            Animation anim = new Animation(id);

            try {
                if (config.contains("effects")) {
                    List<?> list = config.getList("effects");
                    if (list != null) {
                        // Entries that are not maps are skipped without a warning.
                        for (Object obj : list) {
                            if (obj instanceof Map) {
                                AnimationEffect effect = loadEffectFromMap((Map<?, ?>) obj);
                                anim.addEffect(effect);
                            }
                        }
                    }
                } else {
                    AnimationEffect effect = loadEffectFromConfig(config);
                    anim.addEffect(effect);
                }
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Could not load animation " + id + ": " + e.getMessage());
                continue;
            }
            animations.put(id, anim);
        }
    }

    /**
     * Every numeric field is set, using the defaults amount 5, spread 0.2, radius 1.0, height 2.0,
     * speed 1.0 and size 1.0 when a key is absent; particle, sound, type and color are set only
     * when present.
     */
    private AnimationEffect loadEffectFromConfig(YamlConfiguration config) {
        AnimationEffect effect = new AnimationEffect();
        if (config.contains("particle")) effect.setParticleType(Particle.valueOf(config.getString("particle")));
        if (config.contains("sound")) effect.setSoundType(Sound.valueOf(config.getString("sound")));
        
        if (config.contains("effect_type")) effect.setEffectType(config.getString("effect_type"));
        effect.setAmount(config.getInt("amount", 5));
        effect.setSpread(config.getDouble("spread", 0.2));
        effect.setRadius(config.getDouble("radius", 1.0));
        effect.setHeight(config.getDouble("height", 2.0));
        effect.setSpeed(config.getDouble("speed", 1.0));

        if (config.contains("color")) {
            String hex = config.getString("color");
            effect.setColor(parseColor(hex));
        }
        effect.setSize((float) config.getDouble("size", 1.0));
        return effect;
    }

    /**
     * Unlike loadEffectFromConfig, absent keys leave the value AnimationEffect starts with. Values
     * go through toString and parsing, so numbers stored as integers or as doubles both work.
     */
    private AnimationEffect loadEffectFromMap(Map<?, ?> map) {
        AnimationEffect effect = new AnimationEffect();
        if (map.containsKey("particle")) effect.setParticleType(Particle.valueOf(map.get("particle").toString()));
        if (map.containsKey("sound")) effect.setSoundType(Sound.valueOf(map.get("sound").toString()));
        
        if (map.containsKey("effect_type")) effect.setEffectType(map.get("effect_type").toString());
        // Parsing as double and then casting truncates, so an amount of 3.7 becomes 3, while an
        // integer 4 read as "4" still parses.
        if (map.containsKey("amount")) effect.setAmount((int) Double.parseDouble(map.get("amount").toString()));
        if (map.containsKey("spread")) effect.setSpread(Double.parseDouble(map.get("spread").toString()));
        if (map.containsKey("radius")) effect.setRadius(Double.parseDouble(map.get("radius").toString()));
        if (map.containsKey("height")) effect.setHeight(Double.parseDouble(map.get("height").toString()));
        if (map.containsKey("speed")) effect.setSpeed(Double.parseDouble(map.get("speed").toString()));

        if (map.containsKey("color")) {
            effect.setColor(parseColor(map.get("color").toString()));
        }
        if (map.containsKey("size")) effect.setSize(Float.parseFloat(map.get("size").toString()));
        return effect;
    }

    /**
     * Only strings starting with "#" are decoded; anything else, or a string java.awt.Color.decode
     * rejects, yields white.
     */
    private Color parseColor(String hex) {
        try {
            if (hex.startsWith("#")) {
                int rgb = java.awt.Color.decode(hex).getRGB();
                // getRGB packs alpha into the top byte, so the shifts and masks pick out red,
                // green and blue; "#102030" gives 16, 32 and 48.
                return org.bukkit.Color.fromRGB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, (rgb) & 0xFF);
            }
        } catch (Exception ignored) {}
        return org.bukkit.Color.WHITE;
    }

    /**
     * Each sample is written only if its file is missing; the ids here become file names and
     * therefore animation ids.
     */
    private void createDefaultAnimations() {
        // Core Effects
        createExample("explosion", "EXPLOSION", "FLAME", 10, 0.5, 0, 0, 1.0);
        createExample("circle", "CIRCLE", "SOUL_FIRE_FLAME", 5, 0, 1.2, 0, 1.5);
        createExample("helix", "DOUBLE_HELIX", "WITCH", 2, 0, 0.8, 2.5, 2.0);
        createExample("vortex", "VORTEX", "DRAGON_BREATH", 3, 0, 1.0, 3.0, 1.0);
        createExample("orbit", "ORBIT", "GLOW", 1, 0, 1.5, 0, 2.0);
        createExample("wave", "WAVE", "CHERRY_LEAVES", 8, 0, 1.2, 0, 1.5);
        createExample("halo", "HALO", "END_ROD", 20, 0, 0.8, 1.8, 2.0);
        
        createExample("heart", "HEART", "HEART", 1, 0, 1.0, 0, 1.5);
        createExample("dna", "DNA", "SCRAPE", 1, 0, 0.7, 2.5, 2.0);
        createExample("atom", "ATOM", "ELECTRIC_SPARK", 1, 0, 1.2, 0, 1.5);
        createExample("square", "SQUARE", "HAPPY_VILLAGER", 1, 0, 1.0, 0, 1.0);
        createExample("sunbeams", "SUNBEAMS", "DUST", 12, 0, 2.0, 0, 1.0, "#FFFF00", 0.8f);
        createExample("smoke", "VORTEX", "SMOKE", 3, 0.1, 0.5, 1.0, 0.5);
        createExample("shockwave", "SHOCKWAVE", "DUST", 20, 0, 3.0, 0, 1.0, "#FFAA00", 1.2f);
        
        // 3D
        createExample("sphere_explosion", "SPHERE_EXPANSION", "SMOKE", 40, 0, 3.0, 0, 1.0);
    }

    /**
     * Samples from this overload carry no color and a particle size of 1.0.
     */
    private void createExample(String id, String type, String part, int amount, double spread, double radius, double height, double speed) {
        createExample(id, type, part, amount, spread, radius, height, speed, null, 1.0f);
    }

    private void createExample(String id, String type, String part, int amount, double spread, double radius, double height, double speed, String color, float size) {
        File file = new File(plugin.getDataFolder(), "animations/" + id + ".yml");
        // Existing files are not overwritten, which keeps user edits.
        if (file.exists()) return;

        YamlConfiguration config = new YamlConfiguration();
        config.options().header("Particle List: https://minecraft.wiki/w/Particles");
        
        List<Map<String, Object>> effects = new ArrayList<>();
        // LinkedHashMap keeps the keys in insertion order, so the saved YAML lists them in the
        // order written here.
        Map<String, Object> effect = new LinkedHashMap<>();
        effect.put("effect_type", type);
        effect.put("particle", part);
        effect.put("sound", "BLOCK_AMETHYST_BLOCK_CHIME");
        effect.put("amount", amount);
        effect.put("spread", spread);
        effect.put("radius", radius);
        effect.put("height", height);
        effect.put("speed", speed);
        if (color != null) effect.put("color", color);
        effect.put("size", size);
        
        effects.add(effect);
        config.set("effects", effects);

        // A failed save is ignored, and the sample is then absent for this load.
        try { config.save(file); } catch (Exception ignored) {}
    }

    /**
     * Written once; an existing types.txt is left untouched, and write failures are ignored.
     */
    private void createDocumentationFile(File dir) {
        File file = new File(dir, "types.txt");
        if (file.exists()) return;

        try {
            List<String> lines = Arrays.asList(
                "# UltraRituals Animation Documentation",
                "",
                "This file describes the different types of animations and parameters you can use.",
                "",
                "## Effect Types (effect_type)",
                "- EXPLOSION: A burst of particles.",
                "- CIRCLE: A rotating horizontal circle.",
                "- DOUBLE_HELIX: Two rotating spirals moving upwards.",
                "- VORTEX: A tornado-like effect.",
                "- ORBIT: Multiple particles orbiting.",
                "- WAVE: A circle with vertical wave motion.",
                "- HALO: A static ring at a height.",
                "- HEART: Particles forming a heart.",
                "- DNA: A double helix structure.",
                "- ATOM: Particles forming electron orbits.",
                "- SQUARE: A flat horizontal square frame.",
                "- SUNBEAMS: Beams radiating outwards.",
                "- SHOCKWAVE: An expanding ring.",
                "- SPHERE_EXPANSION: An expanding sphere.",
                "",
                "## Parameters",
                "- particle: Particle name (FLAME, DUST, etc.)",
                "- sound: Sound name.",
                "- amount: Number of particles.",
                "- spread: Randomness (for explosion).",
                "- radius: Horizontal size.",
                "- height: Vertical size.",
                "- speed: Animation speed.",
                "- color: Hex color (for DUST).",
                "- size: Particle size."
            );
            Files.write(file.toPath(), lines);
        } catch (Exception ignored) {}
    }

    /**
     * Scans every key with equalsIgnoreCase, so "Helix" finds the "helix" animation; if two file
     * names differ only in case, which one is returned depends on HashMap iteration order.
     */
    public Animation getAnimation(String id) { 
        if (id == null) return null;
        // Case-insensitive lookup
        for (String key : animations.keySet()) {
            if (key.equalsIgnoreCase(id)) {
                return animations.get(key);
            }
        }
        return null;
    }
    /**
     * Returns the live map, keyed by the exact file-derived ids.
     */
    public Map<String, Animation> getAnimations() { return animations; }
}
