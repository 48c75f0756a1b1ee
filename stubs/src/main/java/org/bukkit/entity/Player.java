// Stand-in for the Bukkit API: an online player (standin.StandInPlayer).
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void setBedSpawnLocation(Location location, boolean force);
    Location getBedSpawnLocation();
    boolean isOnline();
}
