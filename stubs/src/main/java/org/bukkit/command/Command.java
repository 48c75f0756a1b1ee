// Stand-in for the Bukkit API: a command with aliases (only the server keeps its name).
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private List<String> aliases = List.of();

    protected Command(String name) {
    }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = List.copyOf(aliases);
        return this;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);
}
