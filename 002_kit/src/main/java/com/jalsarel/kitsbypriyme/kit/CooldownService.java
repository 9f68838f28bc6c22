package com.jalsarel.kitsbypriyme.kit;

import com.jalsarel.kitsbypriyme.storage.StorageService;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class CooldownService {
    private final JavaPlugin plugin;
    private final StorageService storage;
    /**
     * Maps each player to their kit ids, lowercased, and each id to an absolute expiry time in
     * epoch milliseconds.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    private File file;

    public CooldownService(JavaPlugin plugin, StorageService storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * This must run before saveAsync or saveNow, because they write to the file set here.
     */
    public void load() {
        this.file = new File(plugin.getDataFolder(), "cooldowns.yml");
        if (!file.exists()) {
            plugin.saveResource("cooldowns.yml", false);
        }
        cooldowns.clear();

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Keys that are not valid UUIDs, and entries that are not sections, are skipped silently.
        // Cooldowns that have already expired are dropped while loading.
        for (String uuidText : players.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(uuidText);
            } catch (IllegalArgumentException exception) {
                continue;
            }
            ConfigurationSection section = players.getConfigurationSection(uuidText);
            if (section == null) {
                continue;
            }
            Map<String, Long> playerCooldowns = new HashMap<>();
            for (String kitId : section.getKeys(false)) {
                long expiresAt = section.getLong(kitId, 0L);
                if (expiresAt > now) {
                    playerCooldowns.put(normalize(kitId), expiresAt);
                }
            }
            if (!playerCooldowns.isEmpty()) {
                cooldowns.put(uuid, playerCooldowns);
            }
        }
    }

    public long remainingSeconds(UUID uuid, String kitId) {
        Map<String, Long> playerCooldowns = cooldowns.get(uuid);
        if (playerCooldowns == null) {
            return 0L;
        }
        String key = normalize(kitId);
        long expiresAt = playerCooldowns.getOrDefault(key, 0L);
        long remaining = expiresAt - System.currentTimeMillis();
        // Expired entries are pruned here when read, and the player's map is removed once it is
        // empty.
        if (remaining <= 0L) {
            playerCooldowns.remove(key);
            if (playerCooldowns.isEmpty()) {
                cooldowns.remove(uuid);
            }
            return 0L;
        }
        // Rounds up, so 1500 ms left reports 2 s and 1 ms reports 1 s. An active cooldown never
        // shows 0.
        return Math.max(1L, (long) Math.ceil(remaining / 1000.0D));
    }

    public void start(UUID uuid, String kitId, Duration duration) {
        // A zero or negative duration stores nothing and triggers no save.
        if (duration.isZero() || duration.isNegative()) {
            return;
        }
        cooldowns.computeIfAbsent(uuid, ignored -> new HashMap<>())
                .put(normalize(kitId), System.currentTimeMillis() + duration.toMillis());
        saveAsync();
    }

    public void removeKit(String kitId) {
        String key = normalize(kitId);
        cooldowns.values().forEach(map -> map.remove(key));
        cooldowns.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        saveAsync();
    }

    public void renameKit(String oldKitId, String newKitId) {
        String oldKey = normalize(oldKitId);
        String newKey = normalize(newKitId);
        // Ids that differ only in case, such as "Starter" and "starter", share one key, so nothing
        // changes.
        if (oldKey.equals(newKey)) {
            return;
        }
        for (Map<String, Long> map : cooldowns.values()) {
            Long expiry = map.remove(oldKey);
            if (expiry != null) {
                // If the new id already has a cooldown, the later expiry of the two is kept.
                map.merge(newKey, expiry, Math::max);
            }
        }
        cooldowns.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        saveAsync();
    }

    public void saveAsync() {
        storage.saveYamlAsync(file.toPath(), snapshot());
    }

    public void saveNow() {
        storage.saveYamlNow(file.toPath(), snapshot());
    }

    /**
     * Only entries that have not expired are written, so expired cooldowns drop out of the file on
     * the next save.
     */
    private YamlConfiguration snapshot() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", 1);
        long now = System.currentTimeMillis();
        for (var playerEntry : cooldowns.entrySet()) {
            for (var kitEntry : playerEntry.getValue().entrySet()) {
                if (kitEntry.getValue() > now) {
                    yaml.set("players." + playerEntry.getKey() + "." + kitEntry.getKey(), kitEntry.getValue());
                }
            }
        }
        return yaml;
    }

    private static String normalize(String kitId) {
        return kitId == null ? "" : kitId.toLowerCase(Locale.ROOT);
    }
}
