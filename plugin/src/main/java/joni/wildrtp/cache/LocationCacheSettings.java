package joni.wildrtp.cache;

/**
 * Whether found locations are cached per profile, and how many.
 */
public record LocationCacheSettings(boolean enabled, int size) {
    public static final LocationCacheSettings DISABLED = new LocationCacheSettings(false, 0);
}
