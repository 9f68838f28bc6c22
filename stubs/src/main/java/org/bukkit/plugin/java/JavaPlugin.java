// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: data folder, config.yml and resources, commands, enable and disable.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    /**
     * Bukkit finds the plug-in through the class's loader; here it is looked up by the exact class
     * that init registered, so any other class of the same plug-in finds nothing.
     */
    private static final Map<Class<?>, JavaPlugin> PLUGINS = new ConcurrentHashMap<>();

    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the stand-in server as it loads the plug-in, in place of Paper's class loader. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = Logger.getLogger(description.getName());
        description.getCommands().forEach(name -> commands.put(name, new PluginCommand(this)));
        PLUGINS.put(getClass(), this);
    }

    public static <T extends JavaPlugin> T getPlugin(Class<T> type) {
        JavaPlugin plugin = PLUGINS.get(type);
        if (plugin == null) throw new IllegalStateException(type.getName() + " is not loaded");
        return type.cast(plugin);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** As in Bukkit, enabling runs onEnable and disabling runs onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public final boolean isEnabled() { return enabled; }
    @Override public final String getName() { return description.getName(); }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    public final PluginMeta getPluginMeta() { return description; }
    @Override public final Logger getLogger() { return logger; }
    public final Server getServer() { return server; }
    public PluginCommand getCommand(String name) { return commands.get(name); }
    public InputStream getResource(String name) { return classLoader.getResourceAsStream(name); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Rereads config.yml, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream in = getResource("config.yml")) {
            if (in == null) return;
            YamlConfiguration defaults = new YamlConfiguration();
            defaults.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            config.setDefaults(defaults);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public void saveResource(String path, boolean replace) {
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.createDirectories(out.getParentFile().toPath());
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + exception.getMessage());
        }
    }
}
