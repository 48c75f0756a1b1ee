package joni.wildrtp.utils.hooks;

import java.util.logging.Logger;

import joni.wildrtp.services.CooldownManager;
import joni.wildrtp.services.MoveTimerManager;
import joni.wildrtp.utils.Debug;
import joni.wildrtp.utils.Placeholder;
import joni.wildrtp.utils.config.ConfigManager;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * Holds one hook per land-protection plugin plus Vault. Every hook is constructed whether or not
 * its plugin is installed, and each receives the shared logger and config.
 */
public class HookManager {

    private final WorldGuardHook worldGuardHook;
    private final ProtectionStonesHook protectionStonesHook;
    private final TownyHook townyHook;
    private final ResidenceHook residenceHook;
    private final GriefDefenderHook griefDefenderHook;
    private final GriefPreventionHook griefPreventionHook;
    private final LandsHook landsHook;
    private final VaultHook vaultHook;

    /**
     * Constructor for HookManager that initializes all hooks and optionally registers PlaceholderAPI expansion.
     *
     * @param logger The logger for logging information.
     */
    public HookManager(Logger logger, ConfigManager configManager, MoveTimerManager moveTimerManager, CooldownManager cooldownManager) {
        // The PlaceholderAPI expansion is registered only if that plugin is already enabled when
        // this constructor runs. It is not registered if PlaceholderAPI enables later.
        if (Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            logger.info("PlaceholderAPI hook enabled.");
            new Placeholder(configManager, moveTimerManager, cooldownManager).register();
        }
        this.worldGuardHook = new WorldGuardHook(logger, configManager);
        this.protectionStonesHook = new ProtectionStonesHook(logger, configManager);
        this.townyHook = new TownyHook(logger, configManager);
        this.residenceHook = new ResidenceHook(logger, configManager);
        this.griefDefenderHook = new GriefDefenderHook(logger, configManager);
        this.griefPreventionHook = new GriefPreventionHook(logger, configManager);
        this.landsHook = new LandsHook(logger, configManager);
        this.vaultHook = new VaultHook(logger, configManager);
    }

    /**
     * Checks if the specified location is allowed based on various hook configurations.
     *
     * @param safeLoc The location to check.
     * @return True if the location is allowed; false otherwise.
     */
    public boolean isLocationAllowed(Location safeLoc) {
        // ----- WorldGuard check -----
        if (!worldGuardHook.isLocationAllowed(safeLoc)) {
            // The checks run in a fixed order and stop at the first refusal, so later hooks are
            // not queried and the log names only the first hook that refused. This method does not
            // retry; "Retrying" is only log text.
            Debug.log("Location inside WorldGuard region. Retrying...");
            return false;
        }

        // ----- ProtectionStones Check -----
        if (!protectionStonesHook.isLocationAllowed(safeLoc)) {
            Debug.log("Location inside ProtectionStones region. Retrying...");
            return false;
        }

        // ----- Towny check -----
        if (!townyHook.isLocationAllowed(safeLoc)) {
            Debug.log("Location inside Towny region. Retrying...");
            return false;
        }

        // ----- Residence check -----
        if (!residenceHook.isLocationAllowed(safeLoc)) {
            Debug.log("Location inside Residence region. Retrying...");
            return false;
        }

        // ----- GriefDefender check -----
        if (!griefDefenderHook.isLocationAllowed(safeLoc)) {
            Debug.log("Location inside GriefDefender claim. Retrying...");
            return false;
        }

        // ----- GriefPrevention check -----
        if (!griefPreventionHook.isLocationAllowed(safeLoc)) {
            Debug.log("Location inside GriefPrevention claim. Retrying...");
            return false;
        }

        // ----- Lands check -----
        if (!landsHook.isLocationAllowed(safeLoc)) {
            Debug.log("Location inside Lands claim. Retrying...");
            return false;
        }

        // Reached only when every protection hook allows the location. Vault plays no part in this
        // decision.
        return true;

    }

    /**
     * Returns the VaultHook instance for economy interactions.
     *
     * @return The VaultHook instance.
     */
    public VaultHook getVaultHook() {
        return vaultHook;
    }
}
