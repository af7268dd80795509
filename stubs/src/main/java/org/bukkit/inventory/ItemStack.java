// Stand-in for Bukkit's ItemStack: a type, an amount and a meta, saved in YAML as a map.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class ItemStack {
    /** The marker of a saved ItemStack among the maps of a YAML file. */
    public static final String TYPE_KEY = "==";

    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    /** A copy of the meta, which is empty when none is set; null for AIR, which has none. */
    public ItemMeta getItemMeta() {
        if (type == Material.AIR) {
            return null;
        }
        return meta == null ? new ItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    /** The same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && Objects.equals(getItemMeta(), other.getItemMeta());
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(TYPE_KEY, "ItemStack");
        map.put("type", type.name());
        map.put("amount", amount);
        ItemMeta itemMeta = getItemMeta();
        if (itemMeta != null && itemMeta.hasDisplayName()) {
            map.put("name", itemMeta.getDisplayName());
        }
        if (itemMeta != null && itemMeta.hasLore()) {
            map.put("lore", itemMeta.getLore());
        }
        return map;
    }

    public static ItemStack deserialize(Map<?, ?> map) {
        ItemStack item = new ItemStack(Material.valueOf((String) map.get("type")), ((Number) map.get("amount")).intValue());
        ItemMeta itemMeta = item.getItemMeta();
        if (itemMeta != null) {
            itemMeta.setDisplayName((String) map.get("name"));
            if (map.get("lore") instanceof List<?> lore) {
                itemMeta.setLore(lore.stream().map(String::valueOf).toList());
            }
            item.setItemMeta(itemMeta);
        }
        return item;
    }
}
