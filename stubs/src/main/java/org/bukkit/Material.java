// Stand-in for Bukkit's Material, with the materials the plug-in names and WATER, which is no item.
package org.bukkit;

import java.util.Locale;

public enum Material {
    CHEST, LIME_WOOL, RED_WOOL, BLACK_STAINED_GLASS_PANE,
    APPLE, DIAMOND, EMERALD, GUNPOWDER, GOLD_INGOT, COOKIE, STRING, GOLD_ORE, OAK_PLANKS, OAK_LOG,
    GOLD_BLOCK, EMERALD_BLOCK, BONE_MEAL, GOLDEN_CARROT, STONE, WATER;

    public boolean isItem() { return this != WATER; }

    public int getMaxStackSize() { return 64; }

    /** The material of that name in any case, or null. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
