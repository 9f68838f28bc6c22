package com.jalsarel.kitsbypriyme.config;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The messages of config.yml's messages section, as MiniMessage text with {name} placeholders.
 */
public final class MessageService {
    private final JavaPlugin plugin;
    private FileConfiguration config;

    public MessageService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() { config = plugin.getConfig(); }

    /**
     * Placeholders are filled in before parsing. A key that neither config.yml nor its jar default
     * holds shows as the key itself.
     */
    public Component message(String key, Map<String, String> placeholders) {
        String text = config.getString("messages." + key);
        if (text == null) text = key;
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) text = text.replace("{" + placeholder.getKey() + "}", placeholder.getValue());
        return MiniMessage.miniMessage().deserialize(text);
    }

    public void send(CommandSender sender, String key, Map<String, String> placeholders) { sender.sendMessage(message(key, placeholders)); }
}
