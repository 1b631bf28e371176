package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/** Stand-in for Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml says. */
public final class PluginDescriptionFile {
    private final Map<String, Object> map;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream pluginYml) {
        this.map = (Map<String, Object>) new Yaml().load(pluginYml);
    }

    /**
     * A missing name, main or version gives "null" here; Bukkit rejects such a plugin.yml.
     */
    public String getName() {
        return String.valueOf(map.get("name"));
    }

    public String getMain() {
        return String.valueOf(map.get("main"));
    }

    public String getVersion() {
        return String.valueOf(map.get("version"));
    }

    @SuppressWarnings("unchecked")
    public List<String> getDepend() {
        Object depend = map.get("depend");
        return depend instanceof List ? (List<String>) depend : Collections.emptyList();
    }
}
