// Stand-in for the Bukkit API: the base class of a plug-in's main class.
package org.bukkit.plugin.java;

import java.io.*;
import java.util.logging.Logger;

import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.*;

public abstract class JavaPlugin implements Plugin {
    private final PluginDescriptionFile description = (PluginDescriptionFile) JavaPluginLoader.pending[0];
    private final File dataFolder = (File) JavaPluginLoader.pending[1];
    private final ClassLoader loader = (ClassLoader) JavaPluginLoader.pending[2];
    private final Logger logger = Logger.getLogger(description.getName());
    private boolean enabled;

    public void onLoad() {
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** onEnable or onDisable runs after the flag changes, as on a real server. */
    protected final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public final boolean isEnabled() { return enabled; }
    public final String getName() { return description.getName(); }
    public Logger getLogger() { return logger; }
    public final File getDataFolder() { return dataFolder; }
    public final PluginDescriptionFile getDescription() { return description; }
    public final Server getServer() { return Bukkit.getServer(); }

    public InputStream getResource(String filename) {
        try {
            return JavaPluginLoader.open(loader, filename);
        } catch (IOException e) {
            return null;
        }
    }

    public PluginCommand getCommand(String name) {
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}
