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

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.Yaml;

public final class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;
    private final String main;
    private final Set<String> commands;
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) throws IOException {
        String text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        this.name = yaml.getString("name");
        this.version = yaml.getString("version");
        this.main = yaml.getString("main");
        ConfigurationSection section = yaml.getConfigurationSection("commands");
        this.commands = section == null ? Set.of() : section.getKeys(false);
        // Nodes hold dots, so their entries are read as plain maps; as in Bukkit, a permission without a default is for operators.
        if (new Yaml().<Map<?, ?>>load(text).get("permissions") instanceof Map<?, ?> nodes) nodes.forEach((node, entry) -> permissions.add(new Permission(String.valueOf(node),
                PermissionDefault.getByName(String.valueOf(entry instanceof Map<?, ?> values && values.containsKey("default") ? values.get("default") : "op")))));
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    public String getMain() { return main; }
    public Set<String> getCommands() { return commands; }
    public List<Permission> getPermissions() { return permissions; }
}
