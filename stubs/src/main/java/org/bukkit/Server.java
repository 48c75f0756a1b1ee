// Stand-in for the Bukkit API: the server's state; standin.StandInServer runs it.
package org.bukkit;

import java.io.File;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.inventory.*;
import org.bukkit.plugin.*;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

/**
 * A class that keeps its state in public maps, where Bukkit's Server is an interface; the
 * console's messages go to StandInServer.say.
 */
public class Server {
    // Stand-in only: state that the stand-in server fills.
    public final Map<String, World> worlds = new ConcurrentHashMap<>();
    public final Map<String, Player> players = new ConcurrentHashMap<>();
    public final Map<String, PluginCommand> commandMap = new ConcurrentHashMap<>();
    /** Permission node -> its plugin.yml default ("true", "false", "op", "not op"). */
    public final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    protected final File folder;
    protected volatile Thread mainThread;
    protected volatile boolean stopping;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        public void sendMessage(String message) { StandInServer.say("Console", message); }
        public boolean hasPermission(String node) { return true; }
        public String getName() { return "CONSOLE"; }
    };

    public Server(File folder) {
        this.folder = folder;
    }

    public File getWorldContainer() { return folder; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public boolean isStopping() { return stopping; }
    public boolean isPrimaryThread() { return Thread.currentThread() == mainThread; }
    /**
     * Exact-name lookup, where a Bukkit server matches world names ignoring case.
     */
    public World getWorld(String name) { return worlds.get(name); }
    /**
     * Sorted by name, not in load order as on a Bukkit server.
     */
    public List<World> getWorlds() { return worlds.values().stream().sorted(Comparator.comparing(World::getName)).toList(); }
    public PluginCommand getPluginCommand(String name) { return commandMap.get(name.toLowerCase()); }
    public Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(owner, size, title); }

    /** Prints "[Console] dispatched: CMD" and runs the command if a plug-in owns it. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        StandInServer.say(sender instanceof Player ? sender.getName() : "Console", "dispatched: " + line);
        String[] words = line.replaceFirst("^/", "").split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command != null) {
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
        return command != null;
    }
}
