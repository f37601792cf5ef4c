// Stand-in for the Spigot API's Particle: the particles that UltraRituals and its default animations name.
package org.bukkit;

public enum Particle {
    FLAME, SOUL_FIRE_FLAME, WITCH, DRAGON_BREATH, GLOW, CHERRY_LEAVES, END_ROD, HEART, SCRAPE, ELECTRIC_SPARK,
    HAPPY_VILLAGER, DUST, SMOKE, ASH, WHITE_ASH;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
