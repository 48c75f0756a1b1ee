/*
 * Runs a player's random teleport from request to settlement. The public entry points check the
 * stopping flag, the spam guard and the cooldown, charge any fixed fee and register an attempt.
 * Then, after an optional delay or move timer, they start an asynchronous safe-location search. A
 * found location may be checked by an approval hook. It is then teleported to on the player's
 * entity thread, with an extra distance or world-change charge taken first. Shared state is the
 * stopping flag, the searching-player set and the set of active attempts. Each attempt's lifecycle
 * lets either a refund-and-cancel or a final settlement do its work, never both.
 */
package joni.wildrtp.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;

import joni.wildrtp.WildRTP;
import joni.wildrtp.api.TpOptions;
import joni.wildrtp.cache.LocationCacheService;
import joni.wildrtp.performance.PerformanceMetrics;
import joni.wildrtp.utils.Debug;
import joni.wildrtp.utils.TeleportUtils;
import joni.wildrtp.utils.config.ConfigManager;
import joni.wildrtp.utils.config.Lang;
import joni.wildrtp.utils.hooks.VaultHook;
import joni.wildrtp.utils.location.GetSafeRTP;
import joni.wildrtp.utils.location.RtpProfile;
import joni.wildrtp.utils.location.SafeLocation;
import joni.wildrtp.utils.location.SafeLocationRequest;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance holds all pending attempts, so shutdown can refund whatever is still pending.
 */
public class TeleportService {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final CooldownManager cooldownManager;
    private final FeedbackService feedbackService;
    private final MoveTimerManager moveTimerManager;
    private final VaultHook vaultHook;
    private final LocationCacheService locationCacheService;
    private final PerformanceMetrics performanceMetrics;

    /**
     * Bundles everything one teleport attempt needs. Stored in activeAttempts, where record
     * equality compares components. AttemptLifecycle and RtpPayments do not override equals, so
     * two attempts are only equal if they share the same lifecycle object, which is new per
     * attempt.
     */
    private record RtpAttempt(Player player, SafeLocationRequest request, TpOptions tpOptions, RtpPayments rtpPayments,
                              AttemptLifecycle lifecycle,
                              Supplier<CompletableFuture<Boolean>> beforeTeleport) {

        /**
         * Returns the lifecycle's own future rather than a copy, so isDone checks elsewhere see a
         * cancellation as soon as it happens.
         */
        private CompletableFuture<Boolean> result() {
            return lifecycle.result;
        }
    }

    /**
     * Small state machine: PENDING moves to SUBMITTED when the teleport is committed, or straight
     * to SETTLED when cancelled. Only the transition that wins the compare-and-set runs its
     * callback and completes the result.
     */
    static final class AttemptLifecycle {

        private enum Phase {PENDING, SUBMITTED, SETTLED}

        private final AtomicReference<Phase> phase = new AtomicReference<>(Phase.PENDING);
        /**
         * Completed exactly once, with false by cancel or with the outcome by settle.
         */
        private final CompletableFuture<Boolean> result = new CompletableFuture<>();

        /**
         * Succeeds only from PENDING. A false return means a cancel already won, so the caller
         * must abandon the teleport without touching payments.
         */
        boolean submit() {
            return phase.compareAndSet(Phase.PENDING, Phase.SUBMITTED);
        }

        /**
         * Works only while the attempt is still pending. After submit it returns false and does
         * nothing, leaving refunds to the settle path.
         */
        boolean cancel(Runnable refund) {
            if (!phase.compareAndSet(Phase.PENDING, Phase.SETTLED)) {
                return false;
            }
            // The finally completes the result even if the refund throws, so waiting callers are
            // never left hanging.
            try {
                refund.run();
            } finally {
                result.complete(false);
            }
            return true;
        }

        /**
         * Ignored unless the attempt was submitted. This keeps a late completion from running
         * cleanup on an attempt already cancelled and refunded.
         */
        void settle(boolean success, Runnable cleanup) {
            if (!phase.compareAndSet(Phase.SUBMITTED, Phase.SETTLED)) {
                return;
            }
            try {
                cleanup.run();
            } finally {
                result.complete(success);
            }
        }

        CompletableFuture<Boolean> result() {
            // Hands out a copy, so a caller completing or cancelling its future cannot change the
            // internal result.
            return result.copy();
        }
    }

    /**
     * Tracks payments made during an execution for rollback purposes.
     */
    private static class RtpPayments {

        private final VaultHook.ChargeResult fixedPayment;
        /**
         * Set later, on the entity thread, once the distance charge is taken. It stays null when
         * no distance charge applies.
         */
        private VaultHook.ChargeResult distancePayment;
        private boolean refunded;

        public RtpPayments(VaultHook.ChargeResult fixedPayment) {
            this.fixedPayment = fixedPayment;
        }

        /**
         * Synchronized, and it hands back payments only on the first call. Later calls return an
         * empty list, so the refund paths in finishTeleport and refundAndRelease cannot refund
         * twice. Charges that failed are left out. For example, a successful fixed fee plus a
         * failed distance charge yields one entry.
         */
        private synchronized List<VaultHook.ChargeResult> claimRefund() {
            if (refunded) {
                return Collections.emptyList();
            }
            refunded = true;
            List<VaultHook.ChargeResult> payments = new ArrayList<>(2);
            if (fixedPayment != null && fixedPayment.successful()) {
                payments.add(fixedPayment);
            }
            if (distancePayment != null && distancePayment.successful()) {
                payments.add(distancePayment);
            }
            return payments;
        }
    }

    // A dedicated scheduler for handling custom delays
    private final ScheduledExecutorService customDelayScheduler = Executors.newSingleThreadScheduledExecutor();
    // A thread-safe set to track players who are currently being teleported
    private final Set<UUID> searchingPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Holds attempts from beginAttempt until release. Shutdown walks this set to refund the ones
     * still pending.
     */
    private final Set<RtpAttempt> activeAttempts = ConcurrentHashMap.newKeySet();
    /**
     * Volatile because it is written by shutdown and read from scheduler, async-search and entity
     * threads.
     */
    private volatile boolean stopping;
    private final Lang lang;


    public TeleportService(JavaPlugin plugin, ConfigManager configManager, CooldownManager cooldownManager,
                           FeedbackService feedbackService, MoveTimerManager moveTimerManager, VaultHook vaultHook, LocationCacheService locationCacheService, PerformanceMetrics performanceMetrics) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.cooldownManager = cooldownManager;
        this.feedbackService = feedbackService;
        this.moveTimerManager = moveTimerManager;
        this.vaultHook = vaultHook;
        this.locationCacheService = locationCacheService;
        this.performanceMetrics = performanceMetrics;
        // The language source is read once here and reused for every message.
        this.lang = configManager.getLang();
    }

    // --- Public API Methods ---

    /**
     * Initiates a standard teleport for a player (usually modified by config settings).
     *
     * @param p       The player to teleport.
     * @param request The request parameters for this teleport.
     * @param options The tp options (cooldown, feedback, etc.) for this teleport.
     */
    public void teleportStandard(Player p, SafeLocationRequest request, TpOptions options) {
        // Same flow with no approval hook; the returned result future is dropped.
        teleportStandard(p, request, options, null);
    }

    /**
     * Initiates a standard teleport and optionally asks a caller for async approval after a
     * destination is found and before the final teleport begins. A timer cancellation or a
     * denial from the hook refunds all charges from this attempt.
     */
    public CompletableFuture<Boolean> teleportStandard(Player p, SafeLocationRequest request, TpOptions options,
                                                       Supplier<CompletableFuture<Boolean>> beforeTeleport) {
        // All rejections happen before beginAttempt, so a refused request never charges the
        // player. This variant always sends the spam message, whatever the options say.
        if (stopping) {
            return CompletableFuture.completedFuture(false);
        }
        if (isAlreadySearching(p, true)) {
            return CompletableFuture.completedFuture(false);
        }
        if (isOnCooldown(p, request, options)) {
            return CompletableFuture.completedFuture(false);
        }

        RtpAttempt attempt = beginAttempt(p, request, options, beforeTeleport);
        if (attempt == null) {
            return CompletableFuture.completedFuture(false);
        }
        // The search uses the request's config settings and starts only after the move timer, if
        // any, completes.
        Runnable startRtp = () -> executeRtp(attempt,
                GetSafeRTP.getSafeRtpLocationFromConfigAsync(request, plugin, locationCacheService));
        // Runs if the move timer is cancelled. The fixed fee charged in beginAttempt is refunded
        // and the searching mark cleared.
        Runnable onCancel = () -> {
            refundAndRelease(attempt);
            stopSearching(p);
        };

        runWithOptionalMoveTimer(p, request, options, startRtp, onCancel);
        // Completes true only when the teleport succeeds. It completes false on cancellation,
        // denial, payment failure or error.
        return attempt.result().copy();
    }

    /**
     * Initiates a standard teleport for a player with the given request, using the tp options
     * taken from the request's config settings.
     * (The cooldown/movetimer setting from the config is respected in this case!)
     *
     * @param p       The player to teleport.
     * @param request The request parameters for this teleport.
     */
    public void teleportStandard(Player p, SafeLocationRequest request) {
        teleportStandard(p, request, configTpOptions(request));
    }

    /**
     * Feedback is always on here. Cooldown, move timer, spawnpoint and all three charge amounts
     * come from the request's config.
     */
    private TpOptions configTpOptions(SafeLocationRequest request) {
        VaultHook.PaymentSettings payments = request.getVaultPaymentSettings();
        return new TpOptions.Builder()
                .useFeedback(true)
                .useCooldown(request.isCooldown())
                .useMovetimer(request.isMovetimer())
                .setSpawnpoint(request.isSet_spawnpoint())
                .chargeTeleport(payments.fixed_amount())
                .chargeDistance(payments.distance_amount())
                .chargeWorldChange(payments.distance_world_change())
                .build();
    }

    /**
     * Initiates a standard teleport for a player into the given world. Will use the request parameters from the
     * config for this world.
     * (The cooldown/movetimer setting from the config is respected in this case!)
     *
     * @param p     The player to teleport.
     * @param world The {@link World} from which a safe location should be searched.
     */
    public void teleportStandard(Player p, World world) {
        // Builds the request from the current config document for that world, then uses the
        // config-driven options.
        SafeLocationRequest request = new SafeLocationRequest(p, world, configManager.getConfigDocument(), plugin.getLogger());
        teleportStandard(p, request);
    }

    /**
     * Initiates a custom teleport for a player with a specific profile.
     *
     * @param p       The player to teleport.
     * @param request The request parameters for this teleport.
     * @param profile The custom profile to be used.
     * @param options The tp options (cooldown, feedback, etc.) for this teleport.
     * @param delay   The custom delay in seconds to apply before the teleport starts.
     */
    public void teleportCustom(Player p, SafeLocationRequest request, RtpProfile profile, TpOptions options, int delay) {
        if (stopping) {
            return;
        }
        // Unlike the standard path, the spam message here follows the options' feedback flag.
        if (isAlreadySearching(p, options.useFeedback)) {
            return;
        }
        if (isOnCooldown(p, request, options)) {
            return;
        }

        RtpAttempt attempt = beginAttempt(p, request, options);
        if (attempt == null) {
            return;
        }
        // Searches with the given profile instead of the request's config settings.
        Runnable startRtp = () -> executeRtp(attempt,
                GetSafeRTP.getSafeRtpLocationAsync(profile, plugin, locationCacheService));
        Runnable onCancel = () -> {
            refundAndRelease(attempt);
            stopSearching(p);
        };
        Runnable task = () -> runWithOptionalMoveTimer(p, request, options, startRtp, onCancel);

        // The fixed fee is already charged before the delay. The player is marked searching first,
        // so the spam guard blocks a second request while the delay runs.
        if (delay > 0) {
            startSearching(p);
            customDelayScheduler.schedule(task, delay, TimeUnit.SECONDS);
        } else {
            task.run();
        }
    }

    /**
     * Setting the flag first makes new beginAttempt, executeRtp and entity-thread steps bail out.
     * shutdownNow drops delayed tasks, and their attempts are refunded by the loop. Attempts
     * already submitted are not cancelled, since cancel returns false for them, and they settle
     * through completeTeleport.
     */
    public void shutdown() {
        stopping = true;
        customDelayScheduler.shutdownNow();
        for (RtpAttempt attempt : activeAttempts) {
            try {
                refundAndRelease(attempt);
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Could not refund a pending teleport during shutdown.", e);
            }
        }
    }

    // --- Accessors for other services ---

    public Set<UUID> getSearchingPlayers() {
        // Returns the live concurrent set, not a copy, so other services see and can change
        // current entries.
        return searchingPlayers;
    }

    // --- Private Helper Methods ---

    /**
     * Checks if a player is already in a searching state (teleport pending).
     */
    private boolean isAlreadySearching(Player p, boolean sendFeedback) {
        // With spam prevention off, this never blocks and the set is not filled by start or stop
        // calls.
        if (configManager.isPreventSpam() && searchingPlayers.contains(p.getUniqueId())) {
            if (sendFeedback) {
                p.sendMessage(lang.get("chat.searching-already"));
            }
            return true;
        }
        return false;
    }

    /**
     * Checks if a player is on cooldown and sends a feedback message.
     */
    private boolean isOnCooldown(Player p, SafeLocationRequest request, TpOptions options) {
        // Players with the bypass permission skip both the check here and the cooldown set after
        // success. The cooldown is kept per target world, the world the player stands in when
        // setCooldown records it after the teleport.
        if (options.useCooldown && !p.hasPermission("wildrtp.cooldown.bypass")) {
            // For example, with a 300-second cooldown set 120 seconds ago, 180 is returned and the
            // message shows 180. Zero or less lets the request through.
            long remainingSec = cooldownManager.getRemainingSeconds(p, request.getCooldownTime(),
                    request.getTargetWorld().getName());
            if (remainingSec > 0) {
                p.sendMessage(lang.get("chat.cooldown").replace("%time%", String.valueOf(remainingSec)));
                return true;
            }
        }
        return false;
    }

    /**
     * Executes the given task, optionally using the MoveTimer.
     */
    private void runWithOptionalMoveTimer(Player p, SafeLocationRequest request, TpOptions options, Runnable task, Runnable onCancelTask) {
        // Players with the bypass permission, or options without the timer, start immediately on
        // the calling thread.
        if (options.useMovetimer && !p.hasPermission("wildrtp.movetimer.bypass")) {
            moveTimerManager.startTimer(p, request, task, onCancelTask);
        } else {
            task.run();
        }
    }

    /**
     * Charges the fixed teleport cost and registers a new pending attempt.
     * Returns null if the payment fails or the service is stopping.
     */
    private RtpAttempt beginAttempt(Player p, SafeLocationRequest request, TpOptions options) {
        return beginAttempt(p, request, options, null);
    }

    private RtpAttempt beginAttempt(Player p, SafeLocationRequest request, TpOptions options,
                                    Supplier<CompletableFuture<Boolean>> beforeTeleport) {
        // Checked before charging, so a stopping service takes no money.
        if (stopping) {
            return null;
        }

        // Charge for teleport if needed
        VaultHook.ChargeResult fixedPayment = null;
        // Zero or negative amounts skip charging, leaving fixedPayment null, which claimRefund
        // ignores.
        if (options.chargeTeleport > 0) {
            fixedPayment = vaultHook.charge(p, options.chargeTeleport);
            if (!fixedPayment.successful()) {
                sendPaymentFailure(p, options, fixedPayment.failureReason());
                return null;
            }
        }

        // A fresh lifecycle starts PENDING, so until submit any path can cancel and refund it.
        RtpAttempt attempt = new RtpAttempt(p, request, options, new RtpPayments(fixedPayment),
                new AttemptLifecycle(), beforeTeleport);
        activeAttempts.add(attempt);
        if (stopping) {
            // A concurrent shutdown may have collected the set before this insertion.
            refundAndRelease(attempt);
            return null;
        }
        return attempt;
    }

    /**
     * The attempt may have been cancelled while the move timer or delay ran. In that case, or when
     * stopping, it is refunded and nothing starts.
     */
    private void executeRtp(RtpAttempt attempt, CompletableFuture<SafeLocation> safeLocationFuture) {
        if (stopping || attempt.result().isDone()) {
            refundAndRelease(attempt);
            return;
        }
        Player p = attempt.player();
        // Add the player to the searching set to prevent spam
        startSearching(p);
        if (attempt.tpOptions().useFeedback) {
            feedbackService.sendStartFeedback(attempt.request(), p);
        }
        dispatchCommands(attempt.request().getCustom_command_start(), p, null);

        // When neither debug nor metrics are on, startTime stays 0. That disables outcome
        // recording and the duration log downstream.
        boolean measureDuration = Debug.isEnabled() || performanceMetrics.isEnabled();
        long startTime = measureDuration ? System.nanoTime() : 0;
        String performanceProfile = "world: " + attempt.request().getTargetWorld().getName();
        // Attempts are counted even when timing is off; only outcomes depend on startTime.
        performanceMetrics.recordAttempt(performanceProfile);

        // exceptionally catches failures of the search and also exceptions thrown inside
        // handleSafeLocationFound. Either way the attempt is refunded and the player released.
        safeLocationFuture
                .thenAccept(safe -> handleSafeLocationFound(attempt, safe, startTime, performanceProfile))
                .exceptionally(ex -> {
                    recordPerformanceOutcome(performanceProfile, PerformanceMetrics.Outcome.FAILURE, startTime);
                    refundAndRelease(attempt);
                    if (attempt.tpOptions().useFeedback) {
                        p.sendMessage(lang.get("error"));
                    }
                    Debug.log(Level.WARNING, "Error during RTP execution for player " + p.getName() + ": " + ex.getMessage());
                    stopSearching(p);
                    return null;
                });
    }

    private void handleSafeLocationFound(RtpAttempt attempt, SafeLocation safe, long startTime, String performanceProfile) {
        // Checked again because the search may take long and a cancel or shutdown can land
        // meanwhile.
        if (stopping || attempt.result().isDone()) {
            refundAndRelease(attempt);
            return;
        }
        // A null location skips the hook; teleportToSafeLocation then reports the failure.
        if (attempt.beforeTeleport() == null || safe == null) {
            teleportToSafeLocation(attempt, safe, startTime, performanceProfile);
            return;
        }

        // Run the pre-teleport hook on the player's entity thread before the final teleport.
        WildRTP.getInstance().getScheduler().runAtEntity(attempt.player(), () -> {
            try {
                // The supplier may throw, fail its future, or return false or null. Each counts as
                // a denial and leads to cancellation and refund.
                attempt.beforeTeleport().get()
                        .whenComplete((canTeleport, preparationError) -> {
                            if (preparationError != null || !Boolean.TRUE.equals(canTeleport)) {
                                cancelBeforeTeleport(attempt, startTime, performanceProfile);
                            } else {
                                teleportToSafeLocation(attempt, safe, startTime, performanceProfile);
                            }
                        });
            } catch (RuntimeException exception) {
                cancelBeforeTeleport(attempt, startTime, performanceProfile);
            }
        }, () -> cancelBeforeTeleport(attempt, startTime, performanceProfile));
    }

    /**
     * Counted as CANCELLED rather than FAILURE. It refunds the fixed fee, since no distance charge
     * exists yet.
     */
    private void cancelBeforeTeleport(RtpAttempt attempt, long startTime, String performanceProfile) {
        recordPerformanceOutcome(performanceProfile, PerformanceMetrics.Outcome.CANCELLED, startTime);
        refundAndRelease(attempt);
        stopSearching(attempt.player());
    }

    private void teleportToSafeLocation(RtpAttempt attempt, SafeLocation safe, long startTime, String performanceProfile) {
        Player p = attempt.player();
        TpOptions tpOptions = attempt.tpOptions();

        WildRTP.getInstance().getScheduler().runAtEntity(p, () -> {
            // Rechecked on the entity thread, since the hook or scheduling may have let a cancel
            // or shutdown win first.
            if (stopping || attempt.result().isDone()) {
                refundAndRelease(attempt);
                return;
            }

            if (safe == null) {
                recordPerformanceOutcome(performanceProfile, PerformanceMetrics.Outcome.FAILURE, startTime);
                refundAndRelease(attempt);
                if (tpOptions.useFeedback) p.sendMessage(lang.get("error"));
                stopSearching(p);
                return;
            }

            // A player who left is treated as a cancellation with full refund, not as a failure.
            if (!p.isOnline()) {
                recordPerformanceOutcome(performanceProfile, PerformanceMetrics.Outcome.CANCELLED, startTime);
                refundAndRelease(attempt);
                stopSearching(p);
                return;
            }

            // From here, refundAndRelease can no longer cancel. Every path below must therefore
            // reach completeTeleport, which is why the whole block catches RuntimeException.
            if (!attempt.lifecycle().submit()) {
                // A concurrent shutdown settles pending attempts synchronously.
                return;
            }

            try {
                // Charge for distance/world change if needed
                if (tpOptions.chargeDistance > 0 || tpOptions.chargeWorldChange > 0) {
                    // Measured from where the player stands now to the destination.
                    double distanceCharge = distanceCharge(p.getLocation(), safe.location(), tpOptions);
                    if (distanceCharge > 0) {
                        // Stored before checking success, so a failed charge is kept but filtered
                        // out by claimRefund. The fixed fee is still refunded through
                        // completeTeleport.
                        attempt.rtpPayments.distancePayment = vaultHook.charge(p, distanceCharge);
                        if (!attempt.rtpPayments.distancePayment.successful()) {
                            sendPaymentFailure(p, tpOptions, attempt.rtpPayments.distancePayment.failureReason());
                            completeTeleport(attempt, safe, false, null, startTime, performanceProfile);
                            return;
                        }
                    }
                }

                // Close inventory if the config option is set
                if (configManager.isForceCloseInventories()) {
                    p.closeInventory();
                }

                // Only a Boolean.TRUE result counts as success; false, null or an exception
                // settles as failure with refunds.
                TeleportUtils.teleportAndSetSpawn(p, safe, tpOptions.setSpawnpoint)
                        .whenComplete((success, ex) -> completeTeleport(
                                attempt, safe, Boolean.TRUE.equals(success), ex, startTime, performanceProfile));
            } catch (RuntimeException exception) {
                completeTeleport(attempt, safe, false, exception, startTime, performanceProfile);
            }
        }, () -> {
            // Fallback given to the scheduler. The attempt is still pending here, so it is
            // cancelled and refunded.
            recordPerformanceOutcome(performanceProfile, PerformanceMetrics.Outcome.CANCELLED, startTime);
            refundAndRelease(attempt);
            stopSearching(p);
        });
    }

    /**
     * Settles only if the attempt was submitted. The cleanup always releases the attempt and
     * clears the searching mark, even when finishTeleport throws.
     */
    private void completeTeleport(RtpAttempt attempt, SafeLocation safe, boolean success,
                                  Throwable exception, long startTime, String performanceProfile) {
        attempt.lifecycle().settle(exception == null && success, () -> {
            try {
                finishTeleport(attempt, safe, success, exception, startTime, performanceProfile);
            } finally {
                release(attempt);
                stopSearching(attempt.player());
            }
        });
    }

    /**
     * Runs inside settle's cleanup, so it runs at most once per attempt.
     */
    private void finishTeleport(RtpAttempt attempt, SafeLocation safe, Boolean success, Throwable ex,
                                long startTime, String performanceProfile) {
        Player p = attempt.player();
        TpOptions tpOptions = attempt.tpOptions();

        // Both the fixed and distance charges are refunded through the one-shot claimRefund.
        if (ex != null) {
            recordPerformanceOutcome(performanceProfile, PerformanceMetrics.Outcome.FAILURE, startTime);
            refundCharges(attempt);
            if (!stopping && tpOptions.useFeedback && p.isOnline()) {
                p.sendMessage(lang.get("error"));
            }
            Debug.log(Level.WARNING, "Error during RTP execution for player " + p.getName() + ": " + ex.getMessage());
            return;
        }

        // A plain failure without an exception also refunds, but writes no debug log.
        if (!success) {
            recordPerformanceOutcome(performanceProfile, PerformanceMetrics.Outcome.FAILURE, startTime);
            refundCharges(attempt);
            if (!stopping && tpOptions.useFeedback && p.isOnline()) {
                p.sendMessage(lang.get("error"));
            }
            return;
        }

        // The teleport has already succeeded; shutdown must not emit feedback,
        // commands or cooldowns.
        if (stopping) {
            recordPerformanceOutcome(performanceProfile, PerformanceMetrics.Outcome.SUCCESS, startTime);
            return;
        }
        // The teleport already happened, so nothing is refunded. It is only recorded as CANCELLED,
        // and no cooldown, feedback or commands follow.
        if (!p.isOnline()) {
            recordPerformanceOutcome(performanceProfile, PerformanceMetrics.Outcome.CANCELLED, startTime);
            return;
        }

        // Set cooldown for successful teleports
        if (tpOptions.useCooldown && !p.hasPermission("wildrtp.cooldown.bypass")) {
            // The cooldown starts only after a confirmed teleport, so failures and cancellations
            // never cost a cooldown.
            cooldownManager.setCooldown(p);
        }

        if (tpOptions.useFeedback) {
            feedbackService.sendEndFeedback(attempt.request(), p, safe);
        }
        // End commands get the destination for their coordinate placeholders.
        dispatchCommands(attempt.request().getCustom_command_end(), p, safe);

        // Logs nothing when debug is off or startTime is 0.
        logRtpDuration(p, startTime);
        recordPerformanceOutcome(performanceProfile, PerformanceMetrics.Outcome.SUCCESS, startTime);
    }

    /**
     * Adds a player to the set of searching players.
     */
    private void startSearching(Player p) {
        // Only tracked with spam prevention on, matching the check in isAlreadySearching.
        if (configManager.isPreventSpam()) {
            searchingPlayers.add(p.getUniqueId());
        }
    }

    /**
     * Removes a player from the set of searching players.
     */
    private void stopSearching(Player p) {
        if (configManager.isPreventSpam()) {
            searchingPlayers.remove(p.getUniqueId());
        }
    }

    private void sendPaymentFailure(Player player, TpOptions tpOptions,
                                    VaultHook.FailureReason reason) {
        if (!tpOptions.useFeedback) {
            return;
        }
        // Only insufficient funds gets its own message; every other reason falls back to the
        // general failure text.
        String message = (reason == VaultHook.FailureReason.INSUFFICIENT_FUNDS)
                ? lang.get("payment.insufficient")
                : lang.get("payment.failed");
        player.sendMessage(message);
    }

    /**
     * Dispatches console commands on the global scheduler.
     */
    private void dispatchCommands(List<String> cmds, Player p, SafeLocation safe) {
        // A null or empty list dispatches nothing.
        if (cmds == null || cmds.isEmpty()) {
            return;
        }
        for (String cmd : cmds) {
            // Each command is a separate global task, and the online check happens when it runs,
            // not when it is queued.
            WildRTP.getInstance().getScheduler().runGlobal(() -> {
                if (!p.isOnline()) {
                    return;
                }
                String finalCmd = cmd.replace("%player%", p.getName());
                // Start commands pass null, so they use the player's location at run time. For
                // example, standing at 10.7, 64.0, -3.2 turns %x% %y% %z% into 10 64 -4.
                Location loc = (safe != null) ? safe.location() : p.getLocation();
                finalCmd = finalCmd.replace("%x%", String.valueOf(loc.getBlockX()))
                        .replace("%y%", String.valueOf(loc.getBlockY()))
                        .replace("%z%", String.valueOf(loc.getBlockZ()));
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd);
            });
        }
    }

    /**
     * Logs the duration of a successful RTP.
     */
    private void logRtpDuration(Player p, long startTime) {
        if (startTime > 0 && Debug.isEnabled()) {
            // Two-decimal seconds. For example, 1,234,567,890 ns divided by 10,000,000 is about
            // 123.46, which rounds to 123 and gives 1.23 s.
            double durationSeconds = Math.round((System.nanoTime() - startTime) / 10_000_000.0) / 100.0;
            String msg = "RTP for " + p.getName() + " took " + durationSeconds + " s.";
            Debug.log(msg);
            Debug.logToSender(p, msg);
        }
    }

    private void recordPerformanceOutcome(String profile, PerformanceMetrics.Outcome outcome, long startTime) {
        // A startTime of 0 means timing was off for this attempt, so nothing is recorded.
        if (startTime != 0) {
            performanceMetrics.recordOutcome(profile, outcome, startTime);
        }
    }

    /**
     * Acts only while the attempt is pending. After submit it is a no-op, and refund and release
     * come from completeTeleport instead.
     */
    private void refundAndRelease(RtpAttempt attempt) {
        attempt.lifecycle().cancel(() -> {
            try {
                refundCharges(attempt);
            } finally {
                release(attempt);
                stopSearching(attempt.player());
            }
        });
    }

    private void refundCharges(RtpAttempt attempt) {
        for (VaultHook.ChargeResult payment : attempt.rtpPayments().claimRefund()) {
            // Refunds exactly the amount each successful charge took.
            vaultHook.refund(attempt.player(), payment.chargedAmount());
        }
    }

    private void release(RtpAttempt attempt) {
        // Called from both cancel and settle cleanups. Removing an absent attempt is harmless.
        activeAttempts.remove(attempt);
    }

    /**
     * Worlds are compared by reference. A world change costs the flat amount; otherwise the cost
     * is per block of horizontal distance, ignoring height. For example, 0.01 per block with dx
     * 300 and dz 400 gives 500 blocks and a charge of 5.0.
     */
    private double distanceCharge(Location from, Location to, TpOptions options) {
        if (from.getWorld() != to.getWorld()) {
            return options.chargeWorldChange;
        }
        double dx = from.getX() - to.getX();
        double dz = from.getZ() - to.getZ();
        return options.chargeDistance * Math.sqrt(dx * dx + dz * dz);
    }
}
