package joni.wildrtp.utils.location;

import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import joni.wildrtp.WildRTP;
import joni.wildrtp.cache.LocationCacheService;

import org.bukkit.plugin.Plugin;

/**
 * This class provides utility methods to get a safe RTP location asynchronously.
 */
public class GetSafeRTP {

    /**
     * Gets a safe RTP location from a config asynchronously.
     *
     * @param r      The SafeLocationRequest containing the necessary information.
     * @param plugin The plugin instance used for logging.
     * @return A CompletableFuture that will complete with the SafeLocation.
     */
    public static CompletableFuture<SafeLocation> getSafeRtpLocationFromConfigAsync(SafeLocationRequest r, Plugin plugin) {
        // Default behavior: use the plugin's shared location cache service.
        return getSafeRtpLocationFromConfigAsync(r, plugin, WildRTP.getInstance().getLocationCacheService());
    }

    /**
     * Gets a safe RTP location asynchronously using a provided profile.
     *
     * @param profile The RTP profile.
     * @param plugin  The plugin instance.
     * @return A CompletableFuture that will complete with the SafeLocation.
     */
    public static CompletableFuture<SafeLocation> getSafeRtpLocationAsync(RtpProfile profile, Plugin plugin) {
        // Default behavior: use the plugin's shared location cache service.
        return getSafeRtpLocationAsync(profile, plugin, WildRTP.getInstance().getLocationCacheService());
    }

    /**
     * Gets a safe RTP location asynchronously using the cache.
     *
     * @param r       The SafeLocationRequest containing the necessary information.
     * @param plugin  The plugin instance.
     * @param cache   The location cache.
     * @return A CompletableFuture that will complete with the SafeLocation.
     */
    public static CompletableFuture<SafeLocation> getSafeRtpLocationFromConfigAsync(SafeLocationRequest r, Plugin plugin, LocationCacheService cache) {
        // Exceptions thrown synchronously while building the profile or starting the lookup become
        // a failed future, so callers only have to handle errors through the future.
        try {
            return getSafeRtpLocationFromConfig(r, plugin.getLogger(), cache);
        } catch (Exception e) {
            CompletableFuture<SafeLocation> failed = new CompletableFuture<>();
            failed.completeExceptionally(e);
            return failed;
        }
    }

    /**
     * Gets a safe RTP location asynchronously using a provided profile and cache.
     *
     * @param p       The RTP profile.
     * @param plugin  The plugin instance.
     * @param cache   The location cache.
     * @return A CompletableFuture that will complete with the SafeLocation.
     */
    public static CompletableFuture<SafeLocation> getSafeRtpLocationAsync(RtpProfile p, Plugin plugin, LocationCacheService cache) {
        // The future is returned at once and completed later from the async task or from whichever
        // thread completes the cache lookup.
        CompletableFuture<SafeLocation> future = new CompletableFuture<>();

        // Start the search off the calling thread.
        WildRTP.getInstance().getScheduler().runAsync(() -> {
            Logger log = plugin.getLogger();

            try {
                // Delegate to the location cache service and forward its result.
                CompletableFuture<SafeLocation> innerFuture = cache.findOrGenerate(p, log);
                // This callback runs on the thread that completes innerFuture, or immediately on
                // this async thread if it is already done.
                innerFuture.whenComplete((safeLocation, ex) -> {
                    if (ex != null) {
                        // ex can arrive wrapped in a CompletionException, in which case the logged
                        // message is the wrapper's.
                        log.severe("An error occurred while finding a safe RTP location: " + ex.getMessage());
                        future.completeExceptionally(ex);
                    } else {
                        future.complete(safeLocation);
                    }
                });
            } catch (Exception e) {
                // Only catches throws from findOrGenerate itself. If runAsync throws, the
                // exception propagates out of this method instead.
                log.severe("An error occurred while finding a safe RTP location: " + e.getMessage());
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /**
     * Gets a safe RTP location from a config using the given location cache service.
     *
     * @param r              The SafeLocationRequest containing the necessary information.
     * @param log            The logger to log info.
     * @param cache          The location cache service.
     * @return A CompletableFuture that will complete with the SafeLocation.
     */
    public static CompletableFuture<SafeLocation> getSafeRtpLocationFromConfig(SafeLocationRequest r, Logger log, LocationCacheService cache) {

        // Null blacklists and null cache settings from the request fall back to empty sets and
        // DISABLED in the builder. An AUTO strategy is resolved when the record is built.
        RtpProfile profile = new RtpProfile.Builder(
                r.getTargetWorld(),
                r.getShape(),
                r.getStartRadius(),
                r.getEndRadius(),
                r.getOriginX(),
                r.getOriginZ(),
                r.getMaxTries())
                .setBiomeBlacklist(r.getBlacklistedBiomes())
                .setBlockBlacklist(r.getBlacklistedBlocks())
                .setMinY(r.getY_min())
                .setMaxY(r.getY_max())
                .setStrategy(r.getStrategy())
                .setCacheSettings(r.getCacheSettings())
                .build();

        // Unlike getSafeRtpLocationAsync, this does not switch threads: findOrGenerate runs on the
        // caller's thread, and its synchronous exceptions propagate unwrapped.
        return cache.findOrGenerate(profile, log);
    }

    /**
     * Version for when no cache instance is directly available.
     * It automatically uses the location cache service from the WildRTP plugin.
     */
    public static CompletableFuture<SafeLocation> getSafeRtpLocationFromConfig(SafeLocationRequest request, Logger log) {
        // The shared cache service is looked up at call time on every invocation.
        return getSafeRtpLocationFromConfig(request, log, WildRTP.getInstance().getLocationCacheService());
    }
}
