// Stand-in server's player: prints what the player would see.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class StandInPlayer implements Player {
    private final String name;
    private final boolean playedBefore;
    /** Set by the `perm` console line. */
    final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    volatile boolean online;
    volatile InventoryView open;
    private volatile Location location;
    private volatile Location bedSpawn;

    public StandInPlayer(String name, boolean playedBefore, Location location) {
        this.name = name;
        this.playedBefore = playedBefore;
        this.location = location;
    }

    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes()); }
    public String getName() { return name; }
    public Player getPlayer() { return online ? this : null; }
    public boolean isOnline() { return online; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public boolean isValid() { return online; }
    public void sendMessage(String message) { StandInServer.say(name, message); }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    /** Stand-in only: moves without a print. */
    public void setLocation(Location location) { this.location = location.clone(); }
    public Location getBedSpawnLocation() { return bedSpawn == null ? null : bedSpawn.clone(); }

    /** Granted or revoked by `perm`, else the plugin.yml default; undeclared nodes are false. */
    public boolean hasPermission(String node) {
        String def = Bukkit.getServer().permissionDefaults.getOrDefault(node, "false");
        return permissions.getOrDefault(node, def.equals("true") || def.equals("not op"));
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        StandInServer.say(name, "title: " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    public boolean teleport(Location to) {
        setLocation(to);
        StandInServer.say(name, "teleported to " + where(to));
        return true;
    }

    /** Paper: teleports on the main thread. */
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        if (Bukkit.isPrimaryThread()) {
            return CompletableFuture.completedFuture(teleport(to));
        }
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        Bukkit.getScheduler().runTask(null, () -> future.complete(teleport(to)));
        return future;
    }

    public void setBedSpawnLocation(Location location, boolean force) {
        bedSpawn = location == null ? null : location.clone();
        if (location != null) {
            StandInServer.say(name, "spawn point set to " + where(location));
        }
    }

    /** Prints the title and one line per item. */
    public InventoryView openInventory(Inventory inventory) {
        open = new InventoryView(inventory, this);
        StandInServer.say(name, "opened inventory: " + open.getTitle());
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item != null) {
                ItemMeta meta = item.getItemMeta();
                String text = "  slot " + i + ": " + item.getType() + (meta.hasDisplayName() ? " \"" + meta.getDisplayName() + "\"" : "");
                StandInServer.print(org.bukkit.ChatColor.stripColor(text + (meta.hasLore() ? " " + String.join(" | ", meta.getLore()) : "")));
            }
        }
        return open;
    }

    public void closeInventory() {
        if (open != null) {
            open = null;
            StandInServer.say(name, "closed inventory");
        }
    }

    static String where(Location l) {
        return l.getWorld().getName() + " " + l.getBlockX() + " " + l.getBlockY() + " " + l.getBlockZ();
    }
}
