// Stand-in for the Bukkit API: a plugin.yml command and its executor.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the executor; a throw is printed, not passed on. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (!owner.isEnabled() || executor == null) {
            return false;
        }
        try {
            return executor.onCommand(sender, this, label, args);
        } catch (Throwable t) {
            StandInServer.severe("Unhandled exception executing command '" + label + "' in plugin " + owner.getName(), t);
            return false;
        }
    }

    /** The completer's list (or the executor's if it completes too); none gives an empty list. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter c = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> list = c == null ? null : c.onTabComplete(sender, this, alias, args);
        return list == null ? List.of() : list;
    }
}
