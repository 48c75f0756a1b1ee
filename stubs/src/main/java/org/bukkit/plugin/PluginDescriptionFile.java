// Stand-in for the Bukkit API: what a plugin.yml says.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.*;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> map;

    /**
     * Nothing is checked here, so a plugin.yml without name, version or main gives the text "null"
     * from the getters, where Bukkit's constructor throws InvalidDescriptionException.
     */
    public PluginDescriptionFile(InputStream stream) {
        map = new Yaml().load(stream);
    }

    public PluginDescriptionFile(String name, String version, String mainClass) {
        map = Map.of("name", name, "version", version, "main", mainClass);
    }

    public String getName() { return String.valueOf(map.get("name")); }
    public String getVersion() { return String.valueOf(map.get("version")); }
    public String getMain() { return String.valueOf(map.get("main")); }
    public List<String> getDepend() { return list(map.get("depend")); }
    public List<String> getSoftDepend() { return list(map.get("softdepend")); }

    public List<String> getAuthors() {
        List<String> list = list(map.get("author"));
        list.addAll(list(map.get("authors")));
        return list;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) map.getOrDefault("commands", Map.of());
    }

    /** Stand-in only: permission node -> its default ("true", "false", "op", "not op"; "op" if unset). */
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> result = new HashMap<>();
        if (map.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((k, v) -> result.put(String.valueOf(k), String.valueOf(
                    v instanceof Map<?, ?> p && p.get("default") != null ? p.get("default") : "op").toLowerCase()));
        }
        return result;
    }

    static List<String> list(Object o) {
        List<String> list = new ArrayList<>();
        if (o instanceof List<?> l) {
            l.forEach(e -> list.add(String.valueOf(e)));
        } else if (o != null) {
            list.add(String.valueOf(o));
        }
        return list;
    }
}
