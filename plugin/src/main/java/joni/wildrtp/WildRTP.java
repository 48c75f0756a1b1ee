/*
 * Starts and stops the plug-in and hands its shared services to the rest of the code. onEnable
 * builds the services in dependency order: configuration first, then metrics, scheduler and
 * location cache, then cooldown, move-timer, hook and feedback services, which feed the
 * TeleportService. Only after that are the /wild command and the auto-RTP listener registered. The
 * static instance is set before anything else, because other classes reach every service through
 * getInstance(). For example, the location cache gets its scheduler that way.
 */
package joni.wildrtp;

import java.util.List;

import joni.wildrtp.cache.LocationCacheService;
import joni.wildrtp.commands.WildCommand;
import joni.wildrtp.compatibility.PlatformScheduler;
import joni.wildrtp.listeners.AutoRtpListener;
import joni.wildrtp.performance.PerformanceCommandService;
import joni.wildrtp.performance.PerformanceMetrics;
import joni.wildrtp.services.CooldownManager;
import joni.wildrtp.services.FeedbackService;
import joni.wildrtp.services.MoveTimerManager;
import joni.wildrtp.services.TeleportService;
import joni.wildrtp.utils.Debug;
import joni.wildrtp.utils.config.ConfigManager;
import joni.wildrtp.utils.hooks.HookManager;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plug-in entry point. Other plug-ins reach the API through getInstance().getTeleportService().
 */
public class WildRTP extends JavaPlugin {

    private static WildRTP instance;

    /**
     * Each service field stays null when onEnable returns early, so any getter below can return
     * null in that case.
     */
    private ConfigManager configManager;
    private PerformanceMetrics performanceMetrics;
    private PlatformScheduler scheduler;
    private LocationCacheService locationCacheService;
    private HookManager hookManager;
    private TeleportService teleportService;
    private PerformanceCommandService performanceCommandService;

    @Override
    public void onEnable() {
        // Debug reads the instance when its class loads, so it is set first.
        instance = this;
        Debug.init();
        configManager = new ConfigManager(this);
        // If the plug-in is no longer enabled once the ConfigManager has been built, nothing else
        // is created or registered.
        if (!isEnabled()) {
            return;
        }
        performanceMetrics = new PerformanceMetrics();
        // Settings are applied before the cache and teleport services receive the metrics object.
        performanceMetrics.configure(configManager.getPerformanceSettings());
        scheduler = new PlatformScheduler(this);
        locationCacheService = new LocationCacheService(this, performanceMetrics);
        CooldownManager cooldownManager = new CooldownManager();
        MoveTimerManager moveTimerManager = new MoveTimerManager(this, configManager.getLang());
        // The move-timer manager is registered as an event listener as well as being passed to the
        // hook and teleport services, so they share one instance.
        getServer().getPluginManager().registerEvents(moveTimerManager, this);
        hookManager = new HookManager(getLogger(), configManager, moveTimerManager, cooldownManager);
        FeedbackService feedbackService = new FeedbackService(configManager.getLang());
        // The hook manager must exist first, because its Vault hook is handed to the teleport
        // service here.
        teleportService = new TeleportService(this, configManager, cooldownManager, feedbackService,
                moveTimerManager, hookManager.getVaultHook(), locationCacheService, performanceMetrics);
        performanceCommandService = new PerformanceCommandService(this, performanceMetrics, locationCacheService,
                configManager.getLang());
        performanceCommandService.register();

        // One WildCommand object serves as both the executor and the tab completer.
        WildCommand wild = new WildCommand(this);
        getCommand("wild").setExecutor(wild);
        getCommand("wild").setTabCompleter(wild);
        getServer().getPluginManager().registerEvents(new AutoRtpListener(this), this);
    }

    @Override
    public void onDisable() {
        // onEnable may have stopped early, so each service may be missing.
        if (teleportService != null) {
            teleportService.shutdown();
        }
        if (locationCacheService != null) {
            // Clearing drops every cached pool and releases the chunk tickets those entries held.
            locationCacheService.clear();
        }
    }

    public static WildRTP getInstance() {
        return instance;
    }

    /** The first author named in plugin.yml. */
    public static String getAuthor() {
        List<String> authors = instance.getDescription().getAuthors();
        // An empty authors list gives an empty string rather than an exception.
        return authors.isEmpty() ? "" : authors.get(0);
    }

    public String getVersion() {
        return getDescription().getVersion();
    }

    public PlatformScheduler getScheduler() {
        return scheduler;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public LocationCacheService getLocationCacheService() {
        return locationCacheService;
    }

    public HookManager getHookManager() {
        return hookManager;
    }

    public TeleportService getTeleportService() {
        return teleportService;
    }

    public PerformanceMetrics getPerformanceMetrics() {
        return performanceMetrics;
    }

    public PerformanceCommandService getPerformanceCommandService() {
        return performanceCommandService;
    }
}
