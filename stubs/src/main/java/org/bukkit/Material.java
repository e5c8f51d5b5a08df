// Stand-in for the Paper server API: the item and block types that the plug-in, its config.yml and its recipes use.
package org.bukkit;

public enum Material {
    AIR, BARREL, WRITTEN_BOOK,
    OAK_PLANKS, SPRUCE_PLANKS, BIRCH_PLANKS,
    OAK_SLAB, SPRUCE_SLAB, BIRCH_SLAB,
    GOLD_INGOT, GOLD_BLOCK, IRON_INGOT, DIAMOND, EMERALD, COAL, WHEAT;

    /** "gold_ingot", "minecraft:gold_ingot" or "GOLD_INGOT"; null for an unknown name. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase().replaceAll("\\s+", "_");
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        try {
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
