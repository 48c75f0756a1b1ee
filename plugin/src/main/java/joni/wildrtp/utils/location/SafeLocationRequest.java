/*
 * Collects every setting of one random teleport into final fields in the constructor, so later
 * readers never touch the config again. Each typed getter resolves its key through route and falls
 * back to its own default. Unknown shape or strategy names, biomes and blocks are logged as
 * warnings and then replaced by a default or skipped, so bad entries never stop construction.
 */
package joni.wildrtp.utils.location;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import joni.wildrtp.cache.LocationCacheSettings;
import joni.wildrtp.libs.boostedyaml.YamlDocument;
import joni.wildrtp.utils.config.RtpConfigContext;
import joni.wildrtp.utils.hooks.VaultHook;
import joni.wildrtp.utils.random.RandomPointShape;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Player;

/**
 * All settings of one RTP, read once from config.yml. Each key is looked up under the context's
 * paths in order, then under "global.", then a default applies.
 */
public class SafeLocationRequest {

    /**
     * Kept only so that route and the typed getters can read from it during construction.
     */
    private final YamlDocument config;
    /**
     * The context's lookup paths, tried first to last before global.
     */
    private final List<String> paths;

    private final World targetWorld;
    private final RandomPointShape shape;
    private final int startRadius;
    private final int endRadius;
    private final int originX;
    private final int originZ;
    private final int maxTries;
    /**
     * Filled during construction from the blacklist keys; only recognised names end up here.
     */
    private final Set<Biome> blacklistedBiomes = new HashSet<>();
    private final Set<Material> blacklistedBlocks = new HashSet<>();
    /**
     * Null when no route holds the key, unlike the other numbers, which take a default; callers
     * must test for null.
     */
    private final Integer yMin;
    private final Integer yMax;
    private final RtpStrategy strategy;
    private final LocationCacheSettings cacheSettings;
    private final VaultHook.PaymentSettings vaultPaymentSettings;
    private final boolean cooldown;
    private final int cooldownTime;
    private final boolean movetimer;
    private final int movetimerTime;
    private final boolean setSpawnpoint;
    private final List<String> customCommandStart;
    private final List<String> customCommandEnd;
    private final boolean messageStart;
    private final boolean messageEnd;
    private final boolean titleStartEnabled;
    private final boolean titleEndEnabled;
    /**
     * Title timings are held in seconds as floats.
     */
    private final float titleStartFadeIn, titleStartStay, titleStartFadeOut;
    private final float titleEndFadeIn, titleEndStay, titleEndFadeOut;

    /** Uses the world's settings (custom.<world> and its profile). */
    public SafeLocationRequest(Player player, World world, YamlDocument config, Logger log) {
        this(player, RtpConfigContext.forWorld(world, config), config, log);
    }

    /**
     * The player may be null; center.player is then ignored and the center comes from center.x and
     * center.z.
     */
    public SafeLocationRequest(Player player, RtpConfigContext context, YamlDocument config, Logger log) {
        this.config = config;
        this.paths = context.paths();

        // A blank name, or a world that is not loaded, falls back to the context's default world.
        String otherWorld = getString("tp-in-other-world", "");
        World named = otherWorld.isBlank() ? null : Bukkit.getWorld(otherWorld);
        targetWorld = named != null ? named : context.defaultWorld();

        // Names are trimmed and upper-cased, so " circle " selects CIRCLE; an unknown name gives
        // CIRCLE or AUTO.
        shape = parseEnum(RandomPointShape.class, getString("shape", "CIRCLE"), RandomPointShape.CIRCLE, "shape", log);
        strategy = parseEnum(RtpStrategy.class, getString("strategy", "AUTO"), RtpStrategy.AUTO, "strategy", log);
        startRadius = getInt("min", 0);
        endRadius = getInt("max", 1000);
        // The player's block position is read once here, so the center stays where the player
        // stood when the request was built.
        if (player != null && getBoolean("center.player", false)) {
            originX = player.getLocation().getBlockX();
            originZ = player.getLocation().getBlockZ();
        } else {
            originX = getInt("center.x", 0);
            originZ = getInt("center.z", 0);
        }
        maxTries = getInt("max-tries", 20);

        // Each name is trimmed and upper-cased before lookup; an unknown name is logged and
        // skipped, so one typo drops only that entry.
        for (String name : getStringList("biome-blacklist")) {
            try {
                blacklistedBiomes.add(Biome.valueOf(name.trim().toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException e) {
                log.warning("Unknown biome in biome-blacklist: " + name);
            }
        }
        for (String name : getStringList("block-blacklist")) {
            // A null result means no material matched, and the entry is skipped with a warning.
            Material material = Material.matchMaterial(name.trim());
            if (material == null) {
                log.warning("Unknown block in block-blacklist: " + name);
            } else {
                blacklistedBlocks.add(material);
            }
        }
        // Read through route directly so an absent key stays null instead of taking a numeric
        // default.
        String yMinRoute = route("y-min");
        yMin = yMinRoute == null ? null : config.getInt(yMinRoute);
        String yMaxRoute = route("y-max");
        yMax = yMaxRoute == null ? null : config.getInt(yMaxRoute);

        // Caching defaults to off with a size of 10.
        cacheSettings = new LocationCacheSettings(getBoolean("cache.enabled", false), getInt("cache.size", 10));
        // Each of the three amounts defaults to 0 when absent.
        vaultPaymentSettings = new VaultHook.PaymentSettings(getDouble("vault.fixed-amount"),
                getDouble("vault.distance-amount"), getDouble("vault.distance-world-change"));
        // With no keys, cooldown and move timer are off and both times are 0.
        cooldown = getBoolean("cooldown.enabled", false);
        cooldownTime = getInt("cooldown.time", 0);
        movetimer = getBoolean("movetimer.enabled", false);
        movetimerTime = getInt("movetimer.time", 0);
        setSpawnpoint = getBoolean("set-spawnpoint", false);
        customCommandStart = getStringList("custom-command-start");
        customCommandEnd = getStringList("custom-command-end");

        // Chat messages default to on and titles to off.
        messageStart = getBoolean("messages.start", true);
        messageEnd = getBoolean("messages.end", true);
        titleStartEnabled = getBoolean("titles.start.enabled", false);
        titleEndEnabled = getBoolean("titles.end.enabled", false);
        // Defaults of 0.5, 2 and 0.5 seconds come to 10, 40 and 10 ticks at 20 ticks a second.
        titleStartFadeIn = getFloat("titles.start.fadeIn", 0.5f);
        titleStartStay = getFloat("titles.start.stay", 2f);
        titleStartFadeOut = getFloat("titles.start.fadeOut", 0.5f);
        titleEndFadeIn = getFloat("titles.end.fadeIn", 0.5f);
        titleEndStay = getFloat("titles.end.stay", 2f);
        titleEndFadeOut = getFloat("titles.end.fadeOut", 0.5f);
    }

    /** The first route that holds the key: the context's paths in order, then global; else null. */
    private String route(String key) {
        // The first path that contains the key wins, so earlier paths override later ones and
        // global.
        for (String path : paths) {
            if (config.contains(path + "." + key)) {
                return path + "." + key;
            }
        }
        return config.contains("global." + key) ? "global." + key : null;
    }

    private String getString(String key, String def) {
        String route = route(key);
        // When a route is found, the default also serves as config.getString's fallback for that
        // route.
        return route == null ? def : config.getString(route, def);
    }

    private int getInt(String key, int def) {
        String route = route(key);
        return route == null ? def : config.getInt(route, def);
    }

    private double getDouble(String key) {
        String route = route(key);
        // Doubles have no caller default; an absent key gives 0.
        return route == null ? 0 : config.getDouble(route, 0.0);
    }

    private float getFloat(String key, float def) {
        String route = route(key);
        return route == null ? def : config.getFloat(route, def);
    }

    private boolean getBoolean(String key, boolean def) {
        String route = route(key);
        return route == null ? def : config.getBoolean(route, def);
    }

    private List<String> getStringList(String key) {
        String route = route(key);
        // List.copyOf gives an unmodifiable list; an absent key gives an empty one.
        return route == null ? List.of() : List.copyOf(config.getStringList(route, List.of()));
    }

    /**
     * Example: "bottom_up" becomes BOTTOM_UP; "spiral" for shape logs "Unknown shape 'spiral',
     * using CIRCLE." and returns CIRCLE.
     */
    private static <E extends Enum<E>> E parseEnum(Class<E> type, String name, E def, String key, Logger log) {
        try {
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            log.warning("Unknown " + key + " '" + name + "', using " + def + ".");
            return def;
        }
    }

    public World getTargetWorld() { return targetWorld; }
    public RandomPointShape getShape() { return shape; }
    public int getStartRadius() { return startRadius; }
    public int getEndRadius() { return endRadius; }
    public int getOriginX() { return originX; }
    public int getOriginZ() { return originZ; }
    public int getMaxTries() { return maxTries; }
    /**
     * Returns the request's own mutable sets, so a caller shares the same objects with this
     * request.
     */
    public Set<Biome> getBlacklistedBiomes() { return blacklistedBiomes; }
    public Set<Material> getBlacklistedBlocks() { return blacklistedBlocks; }
    /**
     * Null when neither a context path nor global holds the key.
     */
    public Integer getY_min() { return yMin; }
    public Integer getY_max() { return yMax; }
    public RtpStrategy getStrategy() { return strategy; }
    public LocationCacheSettings getCacheSettings() { return cacheSettings; }
    public VaultHook.PaymentSettings getVaultPaymentSettings() { return vaultPaymentSettings; }
    public boolean isCooldown() { return cooldown; }
    public int getCooldownTime() { return cooldownTime; }
    public boolean isMovetimer() { return movetimer; }
    public int getMovetimerTime() { return movetimerTime; }
    public boolean isSet_spawnpoint() { return setSpawnpoint; }
    /**
     * Unmodifiable lists, empty when the key is absent.
     */
    public List<String> getCustom_command_start() { return customCommandStart; }
    public List<String> getCustom_command_end() { return customCommandEnd; }
    public boolean isMessageStart() { return messageStart; }
    public boolean isMessageEnd() { return messageEnd; }
    public boolean isTitleStartEnabled() { return titleStartEnabled; }
    public boolean isTitleEndEnabled() { return titleEndEnabled; }
    public float getTitleStartFadeIn() { return titleStartFadeIn; }
    public float getTitleStartStay() { return titleStartStay; }
    public float getTitleStartFadeOut() { return titleStartFadeOut; }
    public float getTitleEndFadeIn() { return titleEndFadeIn; }
    public float getTitleEndStay() { return titleEndStay; }
    public float getTitleEndFadeOut() { return titleEndFadeOut; }
}
