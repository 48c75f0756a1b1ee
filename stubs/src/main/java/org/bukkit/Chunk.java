// Stand-in for the Bukkit API: a 16x16 column of a world.
package org.bukkit;

public class Chunk {
    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public ChunkSnapshot getChunkSnapshot() { return new ChunkSnapshot(world, x, z); }
}
