// Stand-in for the Spigot API's Color: an RGB colour.
package org.bukkit;

public final class Color {
    public static final Color WHITE = fromRGB(255, 255, 255);
    private final int red, green, blue;

    private Color(int red, int green, int blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * No 0 to 255 check, unlike Spigot, which throws.
     */
    public static Color fromRGB(int red, int green, int blue) {
        return new Color(red, green, blue);
    }

    @Override
    public String toString() {
        return String.format("#%02X%02X%02X", red, green, blue);
    }
}
