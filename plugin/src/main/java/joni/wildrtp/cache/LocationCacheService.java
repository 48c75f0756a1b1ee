package joni.wildrtp.cache;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import joni.wildrtp.WildRTP;
import joni.wildrtp.compatibility.ServerPlatform;
import joni.wildrtp.performance.PerformanceMetrics;
import joni.wildrtp.utils.location.LocationSafetyValidator;
import joni.wildrtp.utils.location.RtpProfile;
import joni.wildrtp.utils.location.RtpStrategy;
import joni.wildrtp.utils.location.SafeLocation;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.ChunkSnapshot;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Finds safe locations and, for profiles with the cache enabled, keeps a pool of them ready whose
 * chunks are held loaded by plug-in chunk tickets.
 */
public class LocationCacheService {

    public record CacheStats(int pools, int locations, int targets, int activeRefills, long heldChunks) {
    }

    /** Runs a task on the main thread, at once when already on it. */
    private static final Executor MAIN = task -> {
        if (Bukkit.isPrimaryThread()) task.run();
        else WildRTP.getInstance().getScheduler().runGlobal(task);
    };
    /** Runs a task off the main thread, at once when already off it. */
    private static final Executor ASYNC = task -> {
        if (Bukkit.isPrimaryThread()) WildRTP.getInstance().getScheduler().runAsync(task);
        else task.run();
    };

    private static final class Pool {
        private final Queue<SafeLocation> entries = new ConcurrentLinkedQueue<>();
        private final AtomicBoolean refilling = new AtomicBoolean();
        /** Set by clear(); a dropped pool stores nothing more. */
        private volatile boolean dropped;
    }

    private record Ticket(World world, int x, int z) {
        private static Ticket of(Location location) {
            return new Ticket(location.getWorld(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
        }
    }

    private final Plugin plugin;
    private final PerformanceMetrics metrics;
    private final Map<RtpProfile, Pool> pools = new ConcurrentHashMap<>();
    /** Held chunk tickets with the number of cached entries in each chunk; changed on the main thread. */
    private final Map<Ticket, Integer> tickets = new ConcurrentHashMap<>();
    private final AtomicInteger activeRefills = new AtomicInteger();

    public LocationCacheService(Plugin plugin, PerformanceMetrics metrics) {
        this.plugin = plugin;
        this.metrics = metrics;
    }

    /**
     * Completes with a safe location, or with null when the profile's tries found none. With the
     * cache enabled a pooled entry is taken first and the pool is refilled in the background.
     */
    public CompletableFuture<SafeLocation> findOrGenerate(RtpProfile profile, Logger log) {
        if (!profile.cacheSettings().enabled()) return search(profile);
        return take(profile, pools.computeIfAbsent(profile, p -> new Pool()), log);
    }

    public CacheStats snapshot() {
        int locations = 0, targets = 0, count = 0;
        for (Map.Entry<RtpProfile, Pool> pool : pools.entrySet()) {
            count++;
            locations += pool.getValue().entries.size();
            targets += pool.getKey().cacheSettings().size();
        }
        return new CacheStats(count, locations, targets, activeRefills.get(), tickets.size());
    }

    /** Drops every pool and releases its chunk tickets; running refills store nothing more. */
    public void clear() {
        MAIN.execute(() -> {
            for (RtpProfile profile : pools.keySet()) {
                Pool pool = pools.remove(profile);
                if (pool == null) continue;
                synchronized (pool) {
                    pool.dropped = true;
                    for (SafeLocation entry; (entry = pool.entries.poll()) != null; ) release(entry.location());
                }
            }
        });
    }

    private CompletableFuture<SafeLocation> take(RtpProfile profile, Pool pool, Logger log) {
        SafeLocation entry = pool.entries.poll();
        refill(profile, pool, log);
        String name = "world: " + profile.world().getName();
        if (entry == null) {
            metrics.recordCacheMiss(name);
            metrics.recordFallbackSearch();
            return search(profile);
        }
        return CompletableFuture.supplyAsync(() -> {
            long start = System.nanoTime();
            try {
                return LocationSafetyValidator.isSafeLive(entry.location(), profile);
            } finally {
                metrics.recordCacheValidation(System.nanoTime() - start);
                release(entry.location());
            }
        }, MAIN).thenCompose(safe -> {
            if (safe) {
                metrics.recordCacheHit(name);
                return CompletableFuture.completedFuture(entry);
            }
            metrics.recordStaleEntry();
            return take(profile, pool, log);
        });
    }

    /** Starts a refill of the pool unless one runs or the pool is full. */
    private void refill(RtpProfile profile, Pool pool, Logger log) {
        if (pool.dropped || pool.entries.size() >= profile.cacheSettings().size()
                || !pool.refilling.compareAndSet(false, true)) return;
        activeRefills.incrementAndGet();
        refillNext(profile, pool, log);
    }

    /** One refill search; the next follows when it stored an entry, a failure ends the round. */
    private void refillNext(RtpProfile profile, Pool pool, Logger log) {
        if (pool.dropped || pool.entries.size() >= profile.cacheSettings().size()) {
            activeRefills.decrementAndGet();
            pool.refilling.set(false);
            // An entry taken while this round was ending starts the next round.
            refill(profile, pool, log);
            return;
        }
        long start = System.nanoTime();
        search(profile).thenCompose(found -> {
            metrics.recordCacheLoad(System.nanoTime() - start);
            if (found == null) {
                metrics.recordRefillFailure();
                return CompletableFuture.completedFuture(false);
            }
            return CompletableFuture.supplyAsync(() -> store(pool, found), MAIN);
        }).whenComplete((stored, ex) -> {
            if (ex == null && stored) {
                metrics.recordRefillEntry();
                refillNext(profile, pool, log);
                return;
            }
            if (ex != null) {
                metrics.recordRefillFailure();
                log.warning("Could not refill the location cache: " + ex.getMessage());
            }
            activeRefills.decrementAndGet();
            pool.refilling.set(false);
        });
    }

    /** Main thread: adds the entry with a chunk ticket unless the pool was dropped. */
    private boolean store(Pool pool, SafeLocation entry) {
        synchronized (pool) {
            if (pool.dropped) return false;
            Ticket ticket = Ticket.of(entry.location());
            if (tickets.merge(ticket, 1, Integer::sum) == 1) ticket.world().addPluginChunkTicket(ticket.x(), ticket.z(), plugin);
            pool.entries.add(entry);
            return true;
        }
    }

    /** Main thread: releases an entry's share of its chunk ticket. */
    private void release(Location location) {
        Ticket ticket = Ticket.of(location);
        if (tickets.computeIfPresent(ticket, (t, n) -> n > 1 ? n - 1 : null) == null) {
            ticket.world().removePluginChunkTicket(ticket.x(), ticket.z(), plugin);
        }
    }

    /** Runs the profile's tries one after another off the main thread. */
    private CompletableFuture<SafeLocation> search(RtpProfile profile) {
        CompletableFuture<SafeLocation> result = new CompletableFuture<>();
        ASYNC.execute(() -> searchFrom(profile, 0, result));
        return result;
    }

    /** Tries that finish at once loop here; a pending one resumes the loop when it completes. */
    private void searchFrom(RtpProfile profile, int tries, CompletableFuture<SafeLocation> result) {
        try {
            for (; tries < profile.maxTries(); tries++) {
                CompletableFuture<SafeLocation> step = tryOnce(profile);
                if (!step.isDone() || step.isCompletedExceptionally()) {
                    int next = tries + 1;
                    step.whenCompleteAsync((found, ex) -> {
                        if (ex != null) result.completeExceptionally(ex);
                        else if (found != null) result.complete(found);
                        else searchFrom(profile, next, result);
                    }, ASYNC);
                    return;
                }
                SafeLocation found = step.getNow(null);
                if (found != null) {
                    result.complete(found);
                    return;
                }
            }
            result.complete(null);
        } catch (RuntimeException e) {
            result.completeExceptionally(e);
        }
    }

    /** One try: a random point inside the border, checked in its chunk snapshot and then live. */
    private CompletableFuture<SafeLocation> tryOnce(RtpProfile profile) {
        World world = profile.world();
        int[] point = profile.shape().randomPoint(profile.centerX(), profile.centerZ(),
                profile.minRadius(), profile.maxRadius(), ThreadLocalRandom.current());
        int x = point[0], z = point[1];
        if (!world.getWorldBorder().isInside(new Location(world, x + 0.5, 0, z + 0.5))) {
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<ChunkSnapshot> snapshot = ServerPlatform.CURRENT.isPaper()
                ? world.getChunkAtAsync(x >> 4, z >> 4).thenApply(Chunk::getChunkSnapshot)
                : CompletableFuture.supplyAsync(() -> world.getChunkAt(x >> 4, z >> 4).getChunkSnapshot(), MAIN);
        return snapshot.thenApplyAsync(s -> groundY(s, x & 15, z & 15, profile), ASYNC).thenCompose(y -> y == null
                ? CompletableFuture.<SafeLocation>completedFuture(null)
                : CompletableFuture.supplyAsync(() -> {
                    Location location = new Location(world, x + 0.5, y + 1, z + 0.5);
                    return LocationSafetyValidator.isSafeLive(location, profile) ? new SafeLocation(location) : null;
                }, MAIN));
    }

    /** The safe ground Y of a column by the profile's strategy, or null when there is none. */
    private static Integer groundY(ChunkSnapshot snapshot, int lx, int lz, RtpProfile profile) {
        World world = profile.world();
        int bottom = profile.minY() == null ? world.getMinHeight() : Math.max(world.getMinHeight(), profile.minY());
        int top = profile.maxY() == null ? world.getMaxHeight() - 3 : Math.min(world.getMaxHeight() - 3, profile.maxY());
        if (profile.strategy() != RtpStrategy.BOTTOM_UP) {
            int y = snapshot.getHighestBlockYAt(lx, lz);
            return y >= bottom && y <= top && LocationSafetyValidator.isSafeInSnapshot(snapshot, lx, y, lz, profile) ? y : null;
        }
        for (int y = bottom; y <= top; y++) {
            if (LocationSafetyValidator.isSafeInSnapshot(snapshot, lx, y, lz, profile)) return y;
        }
        return null;
    }
}
