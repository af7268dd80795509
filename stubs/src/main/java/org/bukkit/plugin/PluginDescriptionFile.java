// Stand-in for Bukkit's PluginDescriptionFile: what a plug-in's plugin.yml says.
package org.bukkit.plugin;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(Map<?, ?> yaml) {
        this.yaml = yaml;
    }

    /**
     * A missing name gives the string "null"; Bukkit rejects such a plugin.yml.
     */
    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    public Set<String> getCommands() {
        return yaml.get("commands") instanceof Map<?, ?> commands
                ? commands.keySet().stream().map(String::valueOf).collect(Collectors.toSet()) : Set.of();
    }
}
