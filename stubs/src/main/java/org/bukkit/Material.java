// Stand-in for Paper's org.bukkit.Material: the materials that the code, the shipped files and the tests name.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR,
    CHEST,
    BARRIER,
    ARROW,
    EMERALD,
    HOPPER,
    DIAMOND,
    BREAD,
    GOLDEN_APPLE,
    SHIELD,
    TORCH,
    DIAMOND_SWORD,
    IRON_SWORD,
    DIAMOND_HELMET,
    DIAMOND_LEGGINGS,
    DIAMOND_BOOTS,
    IRON_CHESTPLATE,
    LIME_CONCRETE,
    RED_CONCRETE,
    BLACK_STAINED_GLASS_PANE,
    GRAY_STAINED_GLASS_PANE,
    LIGHT_GRAY_CANDLE,
    ORANGE_CANDLE,
    MAGENTA_CANDLE,
    PINK_CANDLE,
    PURPLE_CANDLE;

    /** Every material here has an item form. */
    public boolean isItem() { return true; }

    /** As in Bukkit: any case, spaces as underscores, with or without the minecraft: prefix. */
    public static Material matchMaterial(String name) {
        String key = name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", "").replaceAll("\\s+", "_").replaceAll("\\W", "");
        for (Material material : values()) if (material.name().equals(key)) return material;
        return null;
    }
}
