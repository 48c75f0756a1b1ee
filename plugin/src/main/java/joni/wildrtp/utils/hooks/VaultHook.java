package joni.wildrtp.utils.hooks;

import java.util.logging.Logger;

import joni.wildrtp.utils.config.ConfigManager;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Charges and refunds through the economy that Vault provides. The economy is looked up on every
 * call, and only while Vault is enabled, so no Vault class is loaded when Vault is missing.
 */
public class VaultHook {

    public record ChargeResult(boolean successful, FailureReason failureReason, double chargedAmount) {
    }

    public enum FailureReason {
        INSUFFICIENT_FUNDS, TRANSACTION_FAILED
    }

    public record PaymentSettings(double fixed_amount, double distance_amount, double distance_world_change) {
    }

    private final Logger logger;

    public VaultHook(Logger logger, ConfigManager configManager) {
        this.logger = logger;
        if (isVaultEnabled()) {
            logger.info("Vault hook enabled.");
        }
    }

    private static boolean isVaultEnabled() {
        return Bukkit.getPluginManager().isPluginEnabled("Vault");
    }

    /**
     * Without Vault or an economy the charge fails as TRANSACTION_FAILED; a balance below the
     * amount fails as INSUFFICIENT_FUNDS.
     */
    public ChargeResult charge(Player player, double amount) {
        FailureReason failure = isVaultEnabled() ? withdraw(player, amount) : FailureReason.TRANSACTION_FAILED;
        return new ChargeResult(failure == null, failure, failure == null ? amount : 0);
    }

    public void refund(Player player, double amount) {
        if (!isVaultEnabled() || !deposit(player, amount)) {
            logger.warning("Could not refund " + amount + " to " + player.getName() + ".");
        }
    }

    /** Returns null when the amount was withdrawn. Reached only while Vault is enabled. */
    private FailureReason withdraw(Player player, double amount) {
        Economy economy = economy();
        if (economy == null) {
            return FailureReason.TRANSACTION_FAILED;
        }
        if (!economy.has(player, amount)) {
            return FailureReason.INSUFFICIENT_FUNDS;
        }
        return economy.withdrawPlayer(player, amount).transactionSuccess() ? null : FailureReason.TRANSACTION_FAILED;
    }

    private boolean deposit(Player player, double amount) {
        Economy economy = economy();
        return economy != null && economy.depositPlayer(player, amount).transactionSuccess();
    }

    private Economy economy() {
        RegisteredServiceProvider<Economy> registration = Bukkit.getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            logger.warning("Vault is enabled but no economy is registered.");
            return null;
        }
        return registration.getProvider();
    }
}
