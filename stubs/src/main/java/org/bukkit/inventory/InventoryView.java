// Stand-in for the Bukkit API: an inventory that a player has open.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public record InventoryView(Inventory getTopInventory, HumanEntity getPlayer) {
    public String getTitle() { return getTopInventory.title; }
}
