/*
 * Builds a case-insensitive table of /rtp destinations from the YAML config and answers lookups
 * against it. `load` walks every child of `commands.rtp.destinations`, drops names reserved for
 * management subcommands and destinations whose `use-profile` points at no `profiles.` entry, and
 * logs each drop as a warning. It then checks `custom.` world entries for missing profiles, and
 * freezes the result into an immutable registry that `find` and `names` read.
 */
package joni.wildrtp.utils.config;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Logger;

import joni.wildrtp.libs.boostedyaml.YamlDocument;
import joni.wildrtp.libs.boostedyaml.block.implementation.Section;

/** Resolves /rtp destination names to their configured destinations and profiles. */
public final class RtpDestinationRegistry {
    /**
     * Compared against the lowercased name, so "Help" or "RELOAD" are rejected as well.
     */
    private static final Set<String> RESERVED_NAMES = Set.of("reload", "help", "info", "updates", "performance");
    private final boolean enabled;
    private final Map<String, Destination> destinations;

    public record Destination(String name, String path, String profileName) {
    }

    private RtpDestinationRegistry(boolean enabled, Map<String, Destination> destinations) {
        this.enabled = enabled;
        // `Map.copyOf` yields an unmodifiable map whose iteration order is unspecified, so
        // `names()` does not follow config order despite the `LinkedHashMap` used while loading.
        this.destinations = Map.copyOf(destinations);
    }

    /** Loads and validates destination definitions from config. */
    public static RtpDestinationRegistry load(YamlDocument config, Logger log) {
        boolean enabled = config.getBoolean("commands.rtp.enabled", true);
        Section section = config.getSection("commands.rtp.destinations");
        // With no destinations section, the world profile warnings in `validateWorldProfiles` are
        // skipped too.
        if (section == null) {
            return new RtpDestinationRegistry(enabled, Map.of());
        }

        Map<String, Destination> destinations = new LinkedHashMap<>();
        for (String name : section.getRoutesAsStrings(false)) {
            // Keys are lowercased with `Locale.ROOT`, matching `find`. Two entries differing only
            // in case share a key, and the later one overwrites the earlier.
            String normalized = name.toLowerCase(Locale.ROOT);
            // Keeps the original casing so the path still addresses the real config node.
            String path = "commands.rtp.destinations." + name;
            if (RESERVED_NAMES.contains(normalized)) {
                log.warning("Ignoring RTP destination '" + name + "': the name is reserved for /wild management.");
                continue;
            }
            String profile = config.getString(path + ".use-profile");
            // A missing or blank `use-profile` is accepted and stored as null. For example,
            // `use-profile: hell` without a `profiles.hell` section drops the destination.
            if (profile != null && !profile.isBlank() && !config.contains("profiles." + profile)) {
                log.warning("Ignoring RTP destination '" + name + "': profile '" + profile + "' does not exist.");
                continue;
            }
            destinations.put(normalized, new Destination(name, path, blankToNull(profile)));
        }
        // These checks only warn; world entries are never removed.
        validateWorldProfiles(config, log);
        return new RtpDestinationRegistry(enabled, destinations);
    }

    public boolean isEnabled() { return enabled; }
    public Optional<Destination> find(String name) { return Optional.ofNullable(destinations.get(name.toLowerCase(Locale.ROOT))); }
    public Set<String> names() { return destinations.keySet(); }

    private static String blankToNull(String value) { return value == null || value.isBlank() ? null : value; }

    private static void validateWorldProfiles(YamlDocument config, Logger log) {
        Section worlds = config.getSection("custom");
        if (worlds == null) return;
        for (String world : worlds.getRoutesAsStrings(false)) {
            String profile = config.getString("custom." + world + ".use-profile");
            if (profile != null && !profile.isBlank() && !config.contains("profiles." + profile)) {
                log.warning("World profile 'custom." + world + "' references missing profile '" + profile + "'.");
            }
        }
    }
}
