package joni.wildrtp.utils.location;

import java.util.Collections;
import java.util.Set;

import joni.wildrtp.cache.LocationCacheSettings;
import joni.wildrtp.utils.random.RandomPointShape;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;

/**
 * A record class that represents a complete profile for RTP location search.
 */
public record RtpProfile(
        World world,
        RandomPointShape shape,
        int minRadius,
        int maxRadius,
        int centerX,
        int centerZ,
        int maxTries,
        Set<Material> blockBlacklist,
        Set<Biome> biomeBlacklist,
        Integer minY,
        Integer maxY,
        RtpStrategy strategy,
        LocationCacheSettings cacheSettings
) {
    /**
     * Compact constructor to make defensive copies of collections.
     * This is a best practice for records to ensure immutability.
     * It also resolves AUTO strategy and normalizes null cache settings.
     */
    public RtpProfile {
        // Ensure collections are immutable and not null
        blockBlacklist = blockBlacklist != null ? Set.copyOf(blockBlacklist) : Set.of();
        // Set.copyOf throws NullPointerException on a null element and drops duplicates.
        biomeBlacklist = biomeBlacklist != null ? Set.copyOf(biomeBlacklist) : Set.of();

        // If the strategy is AUTO, automatically choose the right strategy based on the world environment.
        if (strategy == RtpStrategy.AUTO) {
            // AUTO is resolved once here, so strategy() never returns AUTO. world must be non-null
            // in that case. The Nether gets BOTTOM_UP; every other environment, including the End,
            // gets HIGHEST_BLOCK.
            if (world.getEnvironment() == World.Environment.NETHER) {
                strategy = RtpStrategy.BOTTOM_UP;
            } else {
                strategy = RtpStrategy.HIGHEST_BLOCK;
            }
        }

        // Missing cache settings default to disabled.
        cacheSettings = cacheSettings != null ? cacheSettings : LocationCacheSettings.DISABLED;
    }

    /**
     * Convenience method to check the Y-level.
     * @param y The Y-level to check.
     * @return true if the level is outside the min/max bounds, otherwise false.
     */
    public boolean isYInvalid(int y) {
        // Both bounds are inclusive, and null leaves that side open. For example, with minY 10 and
        // maxY 100, the values 10 and 100 pass while 9 and 101 fail.
        if (minY != null && y < minY) return true;
        return maxY != null && y > maxY;
    }

    /**
     * A builder class to make creating an RtpProfile easy and safe.
     */
    public static class Builder {
        // --- Required fields ---
        private final World world;
        private final RandomPointShape shape;
        private final int minRadius;
        private final int maxRadius;
        private final int centerX;
        private final int centerZ;
        private final int maxTries;

        // --- Optional fields with default values ---
        private Set<Material> blockBlacklist = Collections.emptySet();
        /**
         * The builder keeps the caller's set without copying it. The record copies it at build(),
         * so changes made before build() are seen and changes made after are not.
         */
        private Set<Biome> biomeBlacklist = Collections.emptySet();
        private Integer minY = null;
        private Integer maxY = null;
        /**
         * AUTO is resolved by the record constructor, not here.
         */
        private RtpStrategy strategy = RtpStrategy.AUTO; // Default value to AUTO
        private LocationCacheSettings cacheSettings = LocationCacheSettings.DISABLED;

        /**
         * Neither the builder nor the record validates radii, maxTries or the ordering of minY and
         * maxY.
         */
        public Builder(World world, RandomPointShape shape, int minRadius, int maxRadius, int centerX, int centerZ, int maxTries) {
            this.world = world;
            this.shape = shape;
            this.minRadius = minRadius;
            this.maxRadius = maxRadius;
            this.centerX = centerX;
            this.centerZ = centerZ;
            this.maxTries = maxTries;
        }

        public Builder setBlockBlacklist(Set<Material> blockBlacklist) {
            this.blockBlacklist = blockBlacklist != null ? blockBlacklist : Collections.emptySet();
            return this;
        }

        public Builder setBiomeBlacklist(Set<Biome> biomeBlacklist) {
            this.biomeBlacklist = biomeBlacklist != null ? biomeBlacklist : Collections.emptySet();
            return this;
        }

        public Builder setMinY(Integer minY) {
            this.minY = minY;
            return this;
        }

        public Builder setMaxY(Integer maxY) {
            this.maxY = maxY;
            return this;
        }

        /**
         * null is passed through unchanged, unlike the set and cache setters. Only AUTO is
         * resolved by the record.
         */
        public Builder setStrategy(RtpStrategy strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder setCacheSettings(LocationCacheSettings cacheSettings) {
            this.cacheSettings = cacheSettings != null ? cacheSettings : LocationCacheSettings.DISABLED;
            return this;
        }

        /**
         * Builds the final RtpProfile ensuring all data is consistent.
         * @return A new RtpProfile instance.
         */
        public RtpProfile build() {
            // Each call creates a new profile with its own copied sets, so the builder can be
            // reused.
            return new RtpProfile(
                    world,
                    shape,
                    minRadius,
                    maxRadius,
                    centerX,
                    centerZ,
                    maxTries,
                    blockBlacklist,
                    biomeBlacklist,
                    minY,
                    maxY,
                    strategy,
                    cacheSettings
            );
        }
    }
}
