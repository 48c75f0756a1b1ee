// Stand-in for the Bukkit API: makes plug-ins from jars or folders, enables and disables them.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;

import org.bukkit.Bukkit;
import org.bukkit.plugin.*;

public final class JavaPluginLoader {
    /** Read by the JavaPlugin constructor: description, data folder, class loader. */
    static Object[] pending;

    /** A jar or a folder holding plugin.yml; its class loader asks the server's loader first. */
    public Plugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        try (InputStream in = open(loader, "plugin.yml")) {
            return create(new PluginDescriptionFile(in), loader);
        }
    }

    /** Stand-in only: makes the description's main class with the given loader. */
    public static synchronized JavaPlugin create(PluginDescriptionFile description, ClassLoader loader) throws Exception {
        pending = new Object[] {description, new File(Bukkit.getServer().getWorldContainer(), "plugins/" + description.getName()), loader};
        try {
            return (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } finally {
            pending = null;
        }
    }

    /** A file of the plug-in's own jar or folder (not of the parent loader), or null. */
    static InputStream open(ClassLoader loader, String name) throws IOException {
        URL url = loader instanceof URLClassLoader u ? u.findResource(name) : null;
        if (url == null) {
            return null;
        }
        var connection = url.openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
