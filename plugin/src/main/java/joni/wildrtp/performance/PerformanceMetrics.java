/*
 * Collects counters and latency samples for teleport requests, cache use and refills, and turns
 * them into a Summary on demand. All mutable data lives in one State object held in a volatile
 * field. configure and setEnabled swap in a new State, which discards every counter, sample and
 * profile. Each record method reads the field once and writes only into that State, so updates
 * that race with a reconfigure land in the discarded state. Outcomes feed a global ring buffer and
 * a per-profile ring buffer, from which snapshot derives the average, p50 and p95 in milliseconds.
 * While disabled, record calls do nothing and snapshot reports zeros plus the caller's cache
 * figures.
 */
package joni.wildrtp.performance;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.concurrent.atomic.LongAdder;

public final class PerformanceMetrics {
    public enum Outcome { SUCCESS, FAILURE, CANCELLED }

    /**
     * Times are in milliseconds; pools, cached and target locations, active refills and held
     * chunks are copied from the caller, not measured here.
     */
    public record Summary(
            boolean enabled,
            long requests, long successes, long failures, long cancellations,
            long cacheHits, long cacheMisses, long staleEntries, long fallbackSearches,
            long refillEntries, long refillFailures, int pools, int cachedLocations,
            int targetLocations, int activeRefills, long heldChunks,
            double averageMs, long p50Ms, long p95Ms,
            double cacheLoadAverageMs, double cacheValidationAverageMs,
            List<ProfileSummary> profiles
    ) {
    }

    public record ProfileSummary(
            String name, long requests, long cacheHits, long cacheMisses,
            double averageMs, long p50Ms, long p95Ms
    ) {
    }

    /**
     * nanos is the measured duration; timestampNanos is the System.nanoTime reading taken when the
     * sample was stored.
     */
    private record Sample(long timestampNanos, long nanos) {
    }

    /**
     * Per-profile counters plus a ring buffer sized like the global one, so each profile keeps its
     * own most recent samples.
     */
    private static final class ProfileMetrics {
        private final LongAdder requests = new LongAdder();
        private final LongAdder cacheHits = new LongAdder();
        private final LongAdder cacheMisses = new LongAdder();
        // Ring buffer of the most recent samples for this profile.
        private final AtomicLong sequence = new AtomicLong();
        private final AtomicReferenceArray<Sample> samples;

        private ProfileMetrics(int capacity) {
            this.samples = new AtomicReferenceArray<>(capacity);
        }

        private void record(long now, long nanos) {
            // The slot is sequence modulo capacity, so with capacity 500 the 501st sample
            // (sequence 500) overwrites slot 0; the modulo runs on the long before the int cast.
            samples.set((int) (sequence.getAndIncrement() % samples.length()), new Sample(now, nanos));
        }

        /**
         * Only filled slots are used, so before the buffer wraps the statistics cover fewer than
         * capacity samples; slots are read one by one while writers may still be storing.
         */
        private ProfileSummary summary(String name) {
            List<Sample> recordedSamples = new ArrayList<>();
            for (int i = 0; i < samples.length(); i++) {
                Sample sample = samples.get(i);
                if (sample != null) recordedSamples.add(sample);
            }
            return new ProfileSummary(name, requests.sum(), cacheHits.sum(), cacheMisses.sum(),
                    average(recordedSamples), percentile(recordedSamples, 0.5), percentile(recordedSamples, 0.95));
        }
    }

    private static final class State {
        // The enable flag, capacity and counters are one immutable state object; reconfiguring
        // replaces the whole state.
        private static final String OTHER = "other";
        private final PerformanceSettings settings;
        private final boolean enabled;
        private final LongAdder requests = new LongAdder(), successes = new LongAdder(), failures = new LongAdder(), cancellations = new LongAdder();
        private final LongAdder cacheHits = new LongAdder(), cacheMisses = new LongAdder(), staleEntries = new LongAdder(), fallbackSearches = new LongAdder();
        private final LongAdder refillEntries = new LongAdder(), refillFailures = new LongAdder();
        private final LongAdder cacheLoadNanos = new LongAdder(), cacheLoadCount = new LongAdder();
        private final LongAdder cacheValidationNanos = new LongAdder(), cacheValidationCount = new LongAdder();
        private final AtomicLong sequence = new AtomicLong();
        private final AtomicReferenceArray<Sample> samples;
        private final ConcurrentHashMap<String, ProfileMetrics> profiles = new ConcurrentHashMap<>();
        /**
         * Only admission of new profile names takes this lock; lookups of existing profiles stay
         * lock-free.
         */
        private final Object profileAdmissionLock = new Object();

        private State(PerformanceSettings settings) {
            this.settings = settings;
            this.enabled = settings.enabled();
            this.samples = new AtomicReferenceArray<>(settings.sampleCapacity());
        }

        private ProfileMetrics profile(String name) {
            // Null or blank names share the catch-all bucket.
            String key = name == null || name.isBlank() ? OTHER : name;
            ProfileMetrics existing = profiles.get(key);
            if (existing != null) return existing;

            // While the catch-all bucket does not exist yet, one slot stays reserved for it, so the
            // total number of profiles never exceeds the configured maximum. Names beyond the limit
            // are aggregated into the catch-all bucket. The lock makes this check-then-insert step
            // atomic across profile names, which ConcurrentHashMap alone cannot do for a policy that
            // compares the whole map size.
            synchronized (profileAdmissionLock) {
                // Checked again under the lock because another thread may have added this name
                // between the first lookup and acquiring the lock.
                existing = profiles.get(key);
                if (existing != null) return existing;

                // With maxProfiles 20 and no catch-all yet, 19 named profiles are admitted and the
                // 20th new name goes to "other", giving 20 in total; with maxProfiles 1, the very
                // first name goes to "other".
                int normalProfileLimit = profiles.containsKey(OTHER)
                        ? settings.maxProfiles()
                        : settings.maxProfiles() - 1;
                if (!OTHER.equals(key) && profiles.size() >= normalProfileLimit) {
                    key = OTHER;
                }
                return profiles.computeIfAbsent(key, ignored -> new ProfileMetrics(settings.sampleCapacity()));
            }
        }

        private void recordSample(String profile, long nanos) {
            // The same timestamp goes into the global sample and the profile sample.
            long now = System.nanoTime();
            samples.set((int) (sequence.getAndIncrement() % samples.length()), new Sample(now, nanos));
            profile(profile).record(now, nanos);
        }

        private List<Sample> samples() {
            List<Sample> result = new ArrayList<>();
            for (int i = 0; i < samples.length(); i++) {
                Sample sample = samples.get(i);
                if (sample != null) result.add(sample);
            }
            return result;
        }
    }

    /**
     * Volatile so a State swapped in by configure is seen by recording threads; until configure
     * runs, measurement is disabled.
     */
    private volatile State state = new State(PerformanceSettings.DEFAULT);

    public void configure(PerformanceSettings settings) {
        this.state = new State(settings);
    }

    /**
     * Rebuilding the state also clears all collected data, even when the flag does not change;
     * capacity and profile limit carry over.
     */
    public void setEnabled(boolean enabled) {
        PerformanceSettings settings = state.settings;
        this.state = new State(new PerformanceSettings(enabled, settings.sampleCapacity(), settings.maxProfiles()));
    }

    public boolean isEnabled() {
        return state.enabled;
    }

    public void recordAttempt(String profile) {
        // The field is read once so the check and every increment of this call hit the same State.
        State current = state;
        if (!current.enabled) return;
        current.requests.increment();
        // Counting an attempt can create the profile, or route it to the catch-all bucket once the
        // limit is reached.
        current.profile(profile).requests.increment();
    }

    public void recordOutcome(String profile, Outcome outcome, long startedAtNanos) {
        State current = state;
        if (!current.enabled) return;
        switch (outcome) {
            case SUCCESS -> current.successes.increment();
            case FAILURE -> current.failures.increment();
            case CANCELLED -> current.cancellations.increment();
        }
        // Negative elapsed times are clamped to zero; startedAtNanos is expected to come from
        // System.nanoTime, since it is subtracted from it.
        long elapsed = Math.max(0, System.nanoTime() - startedAtNanos);
        current.recordSample(profile, elapsed);
    }

    public void recordCacheHit(String profile) {
        State s = state;
        if (s.enabled) {
            s.cacheHits.increment();
            s.profile(profile).cacheHits.increment();
        }
    }
    public void recordCacheMiss(String profile) {
        State s = state;
        if (s.enabled) {
            s.cacheMisses.increment();
            s.profile(profile).cacheMisses.increment();
        }
    }
    public void recordStaleEntry() {
        State s = state;
        if (s.enabled) s.staleEntries.increment();
    }
    public void recordFallbackSearch() {
        State s = state;
        if (s.enabled) s.fallbackSearches.increment();
    }
    public void recordRefillEntry() {
        State s = state;
        if (s.enabled) s.refillEntries.increment();
    }
    public void recordRefillFailure() {
        State s = state;
        if (s.enabled) s.refillFailures.increment();
    }
    public void recordCacheLoad(long nanos) {
        State s = state;
        if (s.enabled) {
            s.cacheLoadNanos.add(nanos);
            s.cacheLoadCount.increment();
        }
    }
    public void recordCacheValidation(long nanos) {
        State s = state;
        if (s.enabled) {
            s.cacheValidationNanos.add(nanos);
            s.cacheValidationCount.increment();
        }
    }

    public Summary snapshot(int pools, int cachedLocations, int targetLocations, int activeRefills, long heldChunks) {
        State current = state;
        if (!current.enabled) {
            // Disabled: every measured field is zero and the profile list is empty, but the cache
            // figures passed in are still reported.
            return new Summary(false, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                    pools, cachedLocations, targetLocations, activeRefills, heldChunks, 0, 0, 0, 0, 0, List.of());
        }
        List<Sample> samples = current.samples();
        // Profiles are ordered by request count, highest first; equal counts keep whatever order
        // the map iteration gives.
        List<ProfileSummary> profiles = current.profiles.entrySet().stream()
                .map(entry -> entry.getValue().summary(entry.getKey()))
                .sorted(Comparator.comparingLong(ProfileSummary::requests).reversed())
                .toList();
        return new Summary(true,
                current.requests.sum(), current.successes.sum(), current.failures.sum(), current.cancellations.sum(),
                current.cacheHits.sum(), current.cacheMisses.sum(), current.staleEntries.sum(), current.fallbackSearches.sum(),
                current.refillEntries.sum(), current.refillFailures.sum(), pools, cachedLocations, targetLocations,
                activeRefills, heldChunks, average(samples), percentile(samples, 0.5), percentile(samples, 0.95),
                averageNanos(current.cacheLoadNanos.sum(), current.cacheLoadCount.sum()),
                averageNanos(current.cacheValidationNanos.sum(), current.cacheValidationCount.sum()), profiles);
    }

    /**
     * The mean duration in milliseconds as a double; samples of 1.5 ms and 2.5 ms give 2.0.
     */
    private static double average(List<Sample> samples) {
        if (samples.isEmpty()) return 0;
        return samples.stream().mapToLong(Sample::nanos).average().orElse(0) / 1_000_000.0;
    }
    private static long percentile(List<Sample> samples, double percentile) {
        if (samples.isEmpty()) return 0;
        long[] values = samples.stream().mapToLong(Sample::nanos).sorted().toArray();
        // Nearest-rank index ceil(n * p) - 1: for n = 10, p = 0.5 gives index 4 and p = 0.95 gives
        // ceil(9.5) - 1 = 9; the min keeps rounding from stepping past the end, and the division
        // truncates to whole milliseconds.
        int index = Math.min(values.length - 1, (int) Math.ceil(values.length * percentile) - 1);
        return values[index] / 1_000_000L;
    }

    private static double averageNanos(long nanos, long count) {
        // A zero count yields 0 rather than dividing by zero; 3,000,000 ns over 2 loads gives 1.5
        // ms.
        return count == 0 ? 0 : (nanos / (double) count) / 1_000_000.0;
    }
}
