// Stand-in for the Bukkit API: a world with plain terrain made from (x, z) alone and chunk tickets.
package org.bukkit;

import java.util.*;
import java.util.concurrent.*;

import org.bukkit.block.*;
import org.bukkit.plugin.Plugin;

/**
 * Blocks are computed from their coordinates on each call and nothing is stored, unlike a Bukkit
 * world; chunk tickets are only recorded and never load a chunk.
 */
public class World {
    public enum Environment { NORMAL, NETHER }

    private final String name;
    private final Environment environment;
    private final boolean normal;
    private final WorldBorder border = new WorldBorder(this);
    private final Map<List<Integer>, Set<Plugin>> tickets = new ConcurrentHashMap<>();

    public World(String name, Environment environment) {
        this.name = name;
        this.environment = environment;
        normal = environment == Environment.NORMAL;
    }

    public String getName() { return name; }
    /**
     * Derived from the name, so it is the same each run, where Bukkit keeps a stored UUID for each
     * world.
     */
    public UUID getUID() { return UUID.nameUUIDFromBytes(name.getBytes()); }
    public Environment getEnvironment() { return environment; }
    public WorldBorder getWorldBorder() { return border; }
    public int getMinHeight() { return normal ? -64 : 0; }
    public int getMaxHeight() { return normal ? 320 : 256; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Material getType(int x, int y, int z) { return typeAt(x, y, z); }
    /**
     * Fixed just above the ground at (0, 0), not a settable spawn as in Bukkit.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, ground(0, 0) + 1, 0.5); }
    public void removePluginChunkTickets(Plugin plugin) { tickets.values().forEach(set -> set.remove(plugin)); }
    /** Stand-in only: how many (chunk, plug-in) tickets are held. */
    public int pluginChunkTicketCount() { return tickets.values().stream().mapToInt(Set::size).sum(); }

    /**
     * y is ignored, so a column has one biome, where Bukkit biomes can vary with height.
     */
    public Biome getBiome(int x, int y, int z) {
        int rx = Math.floorDiv(x, 256);
        int rz = Math.floorDiv(z, 256);
        long h = hash(rx, rz) % 10;
        if (!normal) {
            return h % 3 == 0 ? Biome.SOUL_SAND_VALLEY : Biome.NETHER_WASTES;
        }
        return rx == 0 && rz == 0 || h > 4 ? Biome.PLAINS : h == 0 ? Biome.OCEAN : h == 1 ? Biome.DESERT : Biome.FOREST;
    }

    public Chunk getChunkAt(int cx, int cz) {
        return new Chunk(this, cx, cz);
    }

    /** Paper: completes on the main thread (next tick). */
    public CompletableFuture<Chunk> getChunkAtAsync(int cx, int cz) {
        CompletableFuture<Chunk> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(null, () -> future.complete(getChunkAt(cx, cz)));
        return future;
    }

    public boolean addPluginChunkTicket(int cx, int cz, Plugin plugin) {
        return tickets.computeIfAbsent(List.of(cx, cz), k -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    public boolean removePluginChunkTicket(int cx, int cz, Plugin plugin) {
        Set<Plugin> set = tickets.get(List.of(cx, cz));
        return set != null && set.remove(plugin);
    }

    int highest(int x, int z) {
        int y = getMaxHeight() - 1;
        while (y > getMinHeight() && typeAt(x, y, z).isAir()) {
            y--;
        }
        return y;
    }

    // NORMAL: stone, dirt, grass (sand in deserts) at about y 64, oceans of water at 51..62 over sand at 50,
    // a few lava pools. NETHER: bedrock at 0 and 127, netherrack up to a floor of about 32, a cave up to a
    // netherrack ceiling of about 100, air above the bedrock roof.
    Material typeAt(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) {
            return Material.VOID_AIR;
        }
        int g = ground(x, z);
        Biome biome = getBiome(x, y, z);
        if (!normal) {
            int ceiling = 100 + (int) Math.round(3 * Math.sin(x / 11.0 + z / 19.0));
            return y == 0 || y == 127 ? Material.BEDROCK : y < g ? Material.NETHERRACK
                    : y == g ? (biome == Biome.SOUL_SAND_VALLEY ? Material.SOUL_SAND : Material.NETHERRACK)
                    : y < ceiling || y > 127 ? Material.AIR : Material.NETHERRACK;
        }
        boolean sandy = biome == Biome.DESERT || biome == Biome.OCEAN;
        if (y == getMinHeight() || y > g) {
            return y > g ? (biome == Biome.OCEAN && y <= 62 ? Material.WATER : Material.AIR) : Material.BEDROCK;
        }
        if (y == g) {
            boolean lava = !sandy && hash(x >> 4, z >> 4) % 40 == 7 && (x & 15) > 3 && (x & 15) < 12 && (z & 15) > 3 && (z & 15) < 12;
            return lava ? Material.LAVA : sandy ? Material.SAND : Material.GRASS_BLOCK;
        }
        return y < g - 3 ? Material.STONE : sandy ? Material.SANDSTONE : Material.DIRT;
    }

    int ground(int x, int z) {
        if (!normal) {
            return 32 + (int) Math.round(3 * Math.sin(x / 17.0) + 3 * Math.cos(z / 13.0));
        }
        return getBiome(x, 0, z) == Biome.OCEAN ? 50 : 64 + (int) Math.round(3 * Math.sin(x / 23.0) + 3 * Math.cos(z / 29.0));
    }

    private static long hash(long a, long b) {
        long h = (a * 341873128712L + b * 132897987541L) * 0x9E3779B97F4A7C15L;
        return (h ^ (h >>> 29)) & Long.MAX_VALUE;
    }
}
