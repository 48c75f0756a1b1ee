/*
 * Reacts to players joining and respawning. On join it may start an async update check whose
 * notice reaches the player only if they are still online. It then may auto-teleport on a first
 * join or on every join. After a respawn the teleport is put off by one tick through the entity
 * scheduler. Every auto teleport builds a SafeLocationRequest for the player's current world, with
 * feedback on and cooldown and move timer off.
 */
package joni.wildrtp.listeners;

import joni.wildrtp.WildRTP;
import joni.wildrtp.api.TpOptions;
import joni.wildrtp.libs.boostedyaml.YamlDocument;
import joni.wildrtp.utils.UpdateChecker;
import joni.wildrtp.utils.location.SafeLocationRequest;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * The join update notice and the auto-rtp section: RTP on first join, on every join and after a
 * respawn, without cooldown, move timer or charge.
 */
public class AutoRtpListener implements Listener {

    private final WildRTP plugin;

    public AutoRtpListener(WildRTP plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        YamlDocument config = plugin.getConfigManager().getConfigDocument();
        // Both the permission and notify-updates-on-join (default false) are required before any
        // check starts.
        if (player.hasPermission("wildrtp.updates") && config.getBoolean("notify-updates-on-join", false)) {
            String current = plugin.getVersion();
            UpdateChecker.checkAsync(plugin, latest -> {
                // The player may have left before the async check finishes, hence the online test.
                if (latest != null && player.isOnline() && UpdateChecker.isNewer(latest, current)) {
                    player.sendMessage(plugin.getConfigManager().getLang().get("updates.available")
                            .replace("%version%", latest).replace("%current%", current));
                }
            });
        }
        // With onjoin set, every join teleports, first joins included; onfirstjoin alone only
        // covers players who have never played before.
        if ((config.getBoolean("auto-rtp.onfirstjoin", false) && !player.hasPlayedBefore())
                || config.getBoolean("auto-rtp.onjoin", false)) {
            teleport(player);
        }
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        if (!plugin.getConfigManager().getConfigDocument().getBoolean("auto-rtp.ondeath.enabled", false)) return;
        Player player = event.getPlayer();
        // One tick later, so the respawn has finished before the teleport starts.
        plugin.getScheduler().runAtEntityLater(player, () -> teleport(player), null, 1);
    }

    private void teleport(Player p) {
        SafeLocationRequest request = new SafeLocationRequest(p, p.getWorld(),
                plugin.getConfigManager().getConfigDocument(), plugin.getLogger());
        // The charge values are never set here, so they stay at the builder default of 0.0. The
        // spawn-point switch follows the request's own setting.
        TpOptions options = new TpOptions.Builder()
                .useFeedback(true)
                .useCooldown(false)
                .useMovetimer(false)
                .setSpawnpoint(request.isSet_spawnpoint())
                .build();
        plugin.getTeleportService().teleportStandard(p, request, options);
    }
}
