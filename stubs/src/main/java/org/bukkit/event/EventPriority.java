// Stand-in for the Bukkit API: handlers run from NORMAL to MONITOR.
package org.bukkit.event;

public enum EventPriority {
    NORMAL, MONITOR
}
