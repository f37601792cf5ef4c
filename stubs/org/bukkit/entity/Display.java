// Stand-in for the Spigot API's Display entity, with its Brightness.
package org.bukkit.entity;

public interface Display extends Entity {
    final class Brightness {
        private final int blockLight;
        private final int skyLight;

        public Brightness(int blockLight, int skyLight) {
            // Has no 0 to 15 range check, unlike Bukkit, which throws.
            this.blockLight = blockLight;
            this.skyLight = skyLight;
        }
    }
}
