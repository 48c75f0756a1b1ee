// Stand-in for the Bukkit API: a block's state (here only its material).
package org.bukkit.block.data;

import org.bukkit.Material;

public record BlockData(Material getMaterial) {
}
