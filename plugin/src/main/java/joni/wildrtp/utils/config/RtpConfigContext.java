/*
 * Builds the ordered config paths one RTP reads, highest precedence first, together with its
 * default world. forWorld uses custom.<world> plus the profiles.<name> path named by that
 * section's use-profile; forDestination starts from the destination's own path and adds its
 * profile. A profile missing from the config throws IllegalArgumentException.
 */
package joni.wildrtp.utils.config;

import java.util.ArrayList;
import java.util.List;

import joni.wildrtp.libs.boostedyaml.YamlDocument;

import org.bukkit.World;

/**
 * Immutable configuration context for one RTP operation. Paths are ordered from highest to
 * lowest precedence.
 */
public record RtpConfigContext(World defaultWorld, List<String> paths) {
    public RtpConfigContext {
        paths = List.copyOf(paths);
    }

    public static RtpConfigContext forWorld(World world, YamlDocument config) {
        String customPath = "custom." + world.getName();
        return new RtpConfigContext(world, pathsWithOptionalProfile(customPath, config));
    }

    public static RtpConfigContext forDestination(World playerWorld,
            RtpDestinationRegistry.Destination destination, YamlDocument config) {
        List<String> paths = new ArrayList<>();
        paths.add(destination.path());
        if (destination.profileName() != null) {
            paths.add(profilePath(destination.profileName(), config));
        }
        return new RtpConfigContext(playerWorld, paths);
    }

    private static List<String> pathsWithOptionalProfile(String customPath, YamlDocument config) {
        // A world without a custom section gets an empty list, so its use-profile is never
        // consulted.
        if (!config.contains(customPath)) {
            return List.of();
        }
        List<String> paths = new ArrayList<>();
        paths.add(customPath);
        String profile = config.getString(customPath + ".use-profile");
        if (profile != null && !profile.isBlank()) {
            paths.add(profilePath(profile, config));
        }
        return paths;
    }

    private static String profilePath(String profile, YamlDocument config) {
        String path = "profiles." + profile;
        if (!config.contains(path)) {
            throw new IllegalArgumentException("RTP profile '" + profile + "' does not exist.");
        }
        return path;
    }
}
