// Stand-in for the Bukkit API: a loaded plug-in.
package org.bukkit.plugin;

import java.io.*;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    String getName();
    Logger getLogger();
    File getDataFolder();
    PluginDescriptionFile getDescription();
    boolean isEnabled();
    Server getServer();
    InputStream getResource(String filename);
}
