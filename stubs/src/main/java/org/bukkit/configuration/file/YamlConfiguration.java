// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration, reading and writing YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            Logger.getLogger("Server").log(Level.SEVERE, "Cannot load " + file, exception);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) {
        map.clear();
        Object values = new Yaml().load(contents);
        // Bukkit throws the checked InvalidConfigurationException for a top level that is not a
        // map. This stub throws IllegalArgumentException, which loadConfiguration logs through its
        // RuntimeException catch.
        if (values instanceof Map<?, ?> root) load(root);
        else if (values != null) throw new IllegalArgumentException("Top level is not a map.");
    }

    public YamlConfigurationOptions options() { return options; }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new YamlConfiguration();
        defaults.set(path, value);
    }

    @Override
    public String saveToString() {
        // With copyDefaults, as in Bukkit, the defaults that this configuration lacks are written too.
        if (options.copyDefaults() && defaults != null) {
            for (String path : defaults.getKeys(true)) if (!(defaults.get(path) instanceof ConfigurationSection) && !isSet(path)) set(path, defaults.get(path));
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setAllowUnicode(true);
        dumper.setWidth(4096);
        Map<String, Object> values = values();
        String header = options.header() == null ? "" : "# " + options.header().replace("\n", "\n# ") + "\n";
        return header + (values.isEmpty() ? "" : new Yaml(dumper).dump(values));
    }
}
