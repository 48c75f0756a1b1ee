/*
 * Immutable performance settings whose compact constructor clamps sampleCapacity to 50–5000 and
 * maxProfiles to 1–100; the default is disabled, 500 samples, 20 profiles.
 */
package joni.wildrtp.performance;

public record PerformanceSettings(boolean enabled, int sampleCapacity, int maxProfiles) {
    public static final PerformanceSettings DEFAULT = new PerformanceSettings(false, 500, 20);

    public PerformanceSettings {
        sampleCapacity = Math.max(50, Math.min(sampleCapacity, 5000));
        maxProfiles = Math.max(1, Math.min(maxProfiles, 100));
    }
}
