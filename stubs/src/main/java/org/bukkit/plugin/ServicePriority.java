// Stand-in for the Bukkit API: the rank of a registered service.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
