// Stand-in for the Spigot API's ItemStack: type, amount and a meta that is copied in and out.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }

    public void setAmount(int amount) {
        this.amount = amount;
        if (amount <= 0) type = Material.AIR;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    public ItemMeta getItemMeta() {
        if (type == Material.AIR) return null;
        return meta == null ? new StandInItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : ((StandInItemMeta) itemMeta).clone();
        return true;
    }

    // Same type and meta, whatever the amount
    public boolean isSimilar(ItemStack other) {
        if (other == null || other.type != type) return false;
        return (hasItemMeta() ? meta : new StandInItemMeta()).equals(other.hasItemMeta() ? other.meta : new StandInItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    /**
     * The amount is always written, while Spigot leaves it out when it is 1.
     */
    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", type.name());
        map.put("amount", amount);
        if (hasItemMeta()) map.put("meta", meta.serialize());
        return map;
    }

    /**
     * A map with no "amount" entry throws a NullPointerException here, whereas Spigot's
     * deserialize treats a missing amount as 1.
     */
    public static ItemStack deserialize(Map<?, ?> map) {
        ItemStack item = new ItemStack(Material.valueOf(String.valueOf(map.get("type"))), ((Number) map.get("amount")).intValue());
        if (map.get("meta") instanceof Map<?, ?> meta) item.meta = StandInItemMeta.deserialize(meta);
        return item;
    }

    @Override
    public String toString() {
        return type + " x" + amount + (hasItemMeta() ? " " + meta : "");
    }
}
