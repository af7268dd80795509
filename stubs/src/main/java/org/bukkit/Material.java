// Stand-in for Bukkit's Material: air, the balance item and a few ordinary items and ores to trade.
package org.bukkit;

public enum Material {
    AIR, SUNFLOWER, STONE, BREAD, APPLE,
    COAL, COAL_ORE, IRON_INGOT, IRON_ORE, GOLD_INGOT, GOLD_ORE, DIAMOND, DIAMOND_ORE, EMERALD, EMERALD_ORE
}
