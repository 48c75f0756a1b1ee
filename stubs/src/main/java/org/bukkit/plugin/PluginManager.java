// Stand-in for the Bukkit API: loads, enables and disables plug-ins; calls event handlers.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.*;
import java.util.*;
import java.util.concurrent.*;

import org.bukkit.*;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.*;
import org.bukkit.plugin.java.*;

import standin.StandInServer;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventPriority priority, boolean ignoreCancelled) {
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final JavaPluginLoader loader = new JavaPluginLoader();

    public Plugin getPlugin(String name) { return plugins.get(name); }
    public boolean isPluginEnabled(String name) { return isPluginEnabled(getPlugin(name)); }
    public boolean isPluginEnabled(Plugin plugin) { return plugin != null && plugin.isEnabled(); }
    public Plugin loadPlugin(File file) throws Exception { return add((JavaPlugin) loader.loadPlugin(file)); }

    /** Stand-in only: registers the plug-in, its plugin.yml commands and permission defaults; calls onLoad. */
    public Plugin add(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
        Server server = Bukkit.getServer();
        plugin.getDescription().getCommands().forEach((name, values) -> {
            PluginCommand command = new PluginCommand(name, plugin);
            Map<String, Object> v = values == null ? Map.of() : values;
            command.setAliases(PluginDescriptionFile.list(v.get("aliases")));
            List<String> labels = new ArrayList<>(command.getAliases());
            labels.add(name);
            // A label already taken keeps its first command, and no "plugin:label" fallback is
            // registered as Bukkit's command map does.
            labels.forEach(l -> server.commandMap.putIfAbsent(l.toLowerCase(), command));
        });
        server.permissionDefaults.putAll(plugin.getDescription().getPermissionDefaults());
        try {
            plugin.onLoad();
        } catch (Throwable t) {
            StandInServer.severe("Error occurred while loading " + plugin.getName(), t);
        }
        return plugin;
    }

    public void enablePlugin(Plugin plugin) {
        try {
            loader.enablePlugin(plugin);
        } catch (Throwable t) {
            StandInServer.severe("Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** onDisable once, then its tasks, listeners, services and chunk tickets go. */
    public void disablePlugin(Plugin plugin) {
        try {
            loader.disablePlugin(plugin);
        } catch (Throwable t) {
            StandInServer.severe("Error occurred while disabling " + plugin.getName(), t);
        }
        Server server = Bukkit.getServer();
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        server.getWorlds().forEach(w -> w.removePluginChunkTickets(plugin));
        handlers.removeIf(h -> h.plugin == plugin);
    }

    /**
     * No check that the plug-in is enabled, where Bukkit throws IllegalPluginAccessException.
     * Methods whose single parameter is not an Event are skipped silently rather than logged.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new HashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, eh.priority(), eh.ignoreCancelled()));
            }
        }
    }

    /** Calls the handlers by priority; a throw is printed and the next handler runs. */
    public void callEvent(Event event) {
        for (Handler h : handlers.stream().sorted(Comparator.comparing(Handler::priority)).toList()) {
            if (h.method.getParameterTypes()[0].isInstance(event) && h.plugin.isEnabled()
                    && !(h.ignoreCancelled && event instanceof Cancellable c && c.isCancelled())) {
                try {
                    h.method.invoke(h.listener, event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    StandInServer.severe("Could not pass event " + event.getEventName() + " to " + h.plugin.getName(),
                            e instanceof InvocationTargetException i ? i.getCause() : e);
                }
            }
        }
    }
}
