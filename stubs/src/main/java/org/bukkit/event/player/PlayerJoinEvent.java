// Stand-in for the Bukkit API: a player joined.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player who, String joinMessage) {
        super(who);
    }
}
