// Stand-in for the Bukkit API: a chunk's blocks as they were when it was taken (x, z: 0..15 in the chunk).
package org.bukkit;

import org.bukkit.block.data.BlockData;

public class ChunkSnapshot {
    private final World world;
    private final int cx;
    private final int cz;

    public ChunkSnapshot(World world, int cx, int cz) {
        this.world = world;
        this.cx = cx;
        this.cz = cz;
    }

    public Material getBlockType(int x, int y, int z) { return world.typeAt(cx * 16 + x, y, cz * 16 + z); }
    public BlockData getBlockData(int x, int y, int z) { return new BlockData(getBlockType(x, y, z)); }
    public int getHighestBlockYAt(int x, int z) { return world.highest(cx * 16 + x, cz * 16 + z); }
}
