// Stand-in for the Bukkit API: the block and item types the plug-in uses.
package org.bukkit;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE(true), DIRT(true), GRASS_BLOCK(true), SAND(true), SANDSTONE(true),
    WATER, LAVA, BEDROCK(true), NETHERRACK(true), SOUL_SAND(true), MAGMA_BLOCK(true),
    CACTUS(true), CHEST(true), HOPPER(true), BARRIER(true),
    PAPER, BOOK, CLOCK, COMPASS, LIME_DYE, GRAY_DYE, ENDER_PEARL;

    private final boolean solid;

    Material() {
        this(false);
    }

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** The name in any case, with an optional "minecraft:" prefix; null if unknown. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(java.util.Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        for (Material m : values()) {
            if (m.name().equals(key)) {
                return m;
            }
        }
        return null;
    }
}
