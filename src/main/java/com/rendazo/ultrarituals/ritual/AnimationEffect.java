/*
 * Holds the settings for one particle animation effect: the particle, an optional sound, an effect
 * type name, and the amount, spread, radius, height, speed, color and size that shape it. It is a
 * plain mutable holder with no drawing logic. Each field starts at the default written beside it
 * and changes only through its setter, with no range or null checks.
 */
package com.rendazo.ultrarituals.ritual;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.Sound;

public class AnimationEffect {
    private Particle particleType = Particle.FLAME;
    /**
     * The one field with no default, so getSoundType returns null until a sound is set.
     */
    private Sound soundType;
    private String effectType = "EXPLOSION";
    private int amount = 5;
    private double spread = 0.2;
    private double radius = 1.0;
    private double height = 2.0;
    private double speed = 1.0;
    private Color color = Color.WHITE;
    private float size = 1.0f;

    public Particle getParticleType() { return particleType; }
    public void setParticleType(Particle particleType) { this.particleType = particleType; }
    public Sound getSoundType() { return soundType; }
    public void setSoundType(Sound soundType) { this.soundType = soundType; }
    public String getEffectType() { return effectType; }
    public void setEffectType(String effectType) { this.effectType = effectType; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public double getSpread() { return spread; }
    public void setSpread(double spread) { this.spread = spread; }
    public double getRadius() { return radius; }
    public void setRadius(double radius) { this.radius = radius; }
    public double getHeight() { return height; }
    public void setHeight(double height) { this.height = height; }
    public double getSpeed() { return speed; }
    public void setSpeed(double speed) { this.speed = speed; }
    public Color getColor() { return color; }
    public void setColor(Color color) { this.color = color; }
    public float getSize() { return size; }
    public void setSize(float size) { this.size = size; }
}
