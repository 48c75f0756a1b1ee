// Stand-in for the Bukkit API: the biomes of the stand-in worlds.
package org.bukkit.block;

public enum Biome {
    PLAINS, FOREST, DESERT, OCEAN, NETHER_WASTES, SOUL_SAND_VALLEY
}
