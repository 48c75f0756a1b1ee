// Stand-in for the Bukkit API: makes plug-ins from jars or folders, enables and disables them.
package org.bukkit.plugin.java;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.plugin.*;

public final class JavaPluginLoader {
    /** Read by the JavaPlugin constructor: description, data folder, class loader. */
    static Object[] pending;

    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();

    /** A jar or a folder holding plugin.yml; its class loader asks the server's loader, then its own jar, then the other plug-ins'. */
    public Plugin loadPlugin(File file) throws Exception {
        PluginClassLoader loader = new PluginClassLoader(file.toURI().toURL(), getClass().getClassLoader(), loaders);
        loaders.add(loader);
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

    private static final class PluginClassLoader extends URLClassLoader {
        private final List<PluginClassLoader> all;

        PluginClassLoader(URL url, ClassLoader parent, List<PluginClassLoader> all) {
            super(new URL[] {url}, parent);
            this.all = all;
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException e) {
                for (PluginClassLoader other : all) {
                    if (other != this) {
                        try {
                            return other.own(name);
                        } catch (ClassNotFoundException ignored) {
                            // not in that plug-in either
                        }
                    }
                }
                throw e;
            }
        }

        /** A class of this plug-in's own jar or folder only. */
        private Class<?> own(String name) throws ClassNotFoundException {
            synchronized (getClassLoadingLock(name)) {
                Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : super.findClass(name);
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }
}
