// Stand-in for the Bukkit API: a 16x16 column of a world.
package org.bukkit;

import org.bukkit.plugin.Plugin;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() { return x; }
    public int getZ() { return z; }
    public World getWorld() { return world; }
    public ChunkSnapshot getChunkSnapshot() { return new ChunkSnapshot(world, x, z); }
    public boolean addPluginChunkTicket(Plugin plugin) { return world.addPluginChunkTicket(x, z, plugin); }
    public boolean removePluginChunkTicket(Plugin plugin) { return world.removePluginChunkTicket(x, z, plugin); }
}
