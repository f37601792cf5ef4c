/*
 * Holds an animation id and its effects in insertion order; getEffects returns the live list, so
 * effects added later appear in it.
 */
package com.rendazo.ultrarituals.ritual;

import java.util.ArrayList;
import java.util.List;

public class Animation {
    private final String id;
    private final List<AnimationEffect> effects = new ArrayList<>();

    public Animation(String id) {
        this.id = id;
    }

    public String getId() { return id; }
    public List<AnimationEffect> getEffects() { return effects; }
    public void addEffect(AnimationEffect effect) { this.effects.add(effect); }
}
