// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: what plugin.yml declares.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final Set<String> commands;
    private final List<Permission> permissions = new ArrayList<>();

    /** plugin.yml is read as plain maps, as Bukkit does, since permission nodes hold dots. */
    public PluginDescriptionFile(InputStream stream) throws IOException {
        Map<?, ?> yaml = new Yaml().load(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        // A missing key becomes the text "null" here, where Bukkit rejects a plugin.yml without a
        // name, version or main.
        this.name = String.valueOf(yaml.get("name"));
        this.version = String.valueOf(yaml.get("version"));
        this.main = String.valueOf(yaml.get("main"));
        this.commands = yaml.get("commands") instanceof Map<?, ?> map ? map.keySet().stream().map(String::valueOf).collect(Collectors.toSet()) : Set.of();
        // As in Bukkit, a permission without a default is for operators.
        if (yaml.get("permissions") instanceof Map<?, ?> nodes) nodes.forEach((node, entry) -> permissions.add(new Permission(String.valueOf(node),
                PermissionDefault.getByName(String.valueOf(entry instanceof Map<?, ?> values && values.containsKey("default") ? values.get("default") : "op")))));
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
    /**
     * Bukkit gives a map of each command's settings; this stub keeps only the names.
     */
    public Set<String> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
}
