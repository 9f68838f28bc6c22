/*
 * Tracks per-player kit cooldowns as expiry timestamps in one in-memory map, backed either by a
 * YAML file or by a database table depending on db.isEnabled(). In file mode, load reads every
 * unexpired entry once, and each change rewrites the whole map through snapshot and
 * StorageService. In database mode, entries arrive per player through loadPlayer and leave through
 * unloadPlayer, and each change is written as its own asynchronous SQL statement. Kit ids are
 * lower-cased by normalize on the way in, and expired entries are dropped when loaded, saved or
 * queried.
 */
package com.jalsarel.kitsbypriyme.kit;

import com.jalsarel.kitsbypriyme.storage.DatabaseManager;
import com.jalsarel.kitsbypriyme.storage.StorageService;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class CooldownService {
    private final JavaPlugin plugin;
    private final StorageService storage;
    private final DatabaseManager db;
    /**
     * Player id to lower-cased kit id to expiry time in epoch milliseconds; inner maps that become
     * empty are removed, so a present player key means at least one stored cooldown.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    /**
     * Stays null until load runs in file mode, which leaves saveAsync and saveNow doing nothing.
     */
    private File file;

    public CooldownService(JavaPlugin plugin, StorageService storage, DatabaseManager db) {
        this.plugin = plugin;
        this.storage = storage;
        this.db = db;
    }

    public void load() {
        if (db.isEnabled()) return; // database owns cooldowns; they are loaded per player via loadPlayer

        // File mode only: the bundled default is copied out if absent, then the map is cleared so
        // a reload replaces the old state instead of merging into it.
        this.file = new File(plugin.getDataFolder(), "cooldowns.yml");
        if (!file.exists()) plugin.saveResource("cooldowns.yml", false);
        cooldowns.clear();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players == null) return;

        long now = System.currentTimeMillis();
        for (String id : players.getKeys(false)) {
            UUID uuid;
            // Keys that are not valid UUIDs are skipped rather than failing the whole load.
            try { uuid = UUID.fromString(id); } catch (IllegalArgumentException exception) { continue; }
            ConfigurationSection section = players.getConfigurationSection(id);
            if (section == null) continue;

            Map<String, Long> playerCooldowns = new HashMap<>();
            for (String kitId : section.getKeys(false)) {
                // A missing or non-numeric value reads as 0, which is never after now, so it is
                // dropped along with entries that have already expired.
                long expiresAt = section.getLong(kitId, 0L);
                if (expiresAt > now) playerCooldowns.put(normalize(kitId), expiresAt);
            }
            if (!playerCooldowns.isEmpty()) cooldowns.put(uuid, playerCooldowns);
        }
    }

    public void loadPlayer(UUID uuid) {
        if (!db.isEnabled()) return;
        // The query runs off the main thread; the collected rows are handed back through runTask
        // so this map update happens on the main thread.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (Connection conn = db.getConnection();
                    PreparedStatement stmt = conn.prepareStatement(
                            "SELECT kit_id, expires_at FROM kit_cooldowns WHERE uuid = ?")) {
                stmt.setString(1, uuid.toString());
                try (ResultSet rs = stmt.executeQuery()) {
                    long now = System.currentTimeMillis();
                    Map<String, Long> playerCooldowns = new HashMap<>();
                    while (rs.next()) {
                        long expiresAt = rs.getLong("expires_at");
                        if (expiresAt > now) playerCooldowns.put(rs.getString("kit_id"), expiresAt);
                    }
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // An empty result leaves no entry for the player, and so does a player who
                        // left meanwhile. A cooldown started since the join keeps the later expiry.
                        if (Bukkit.getPlayer(uuid) == null) return;
                        playerCooldowns.forEach((kitId, expiresAt) -> cooldowns.computeIfAbsent(uuid, ignored -> new HashMap<>()).merge(kitId, expiresAt, Math::max));
                    });
                }
            } catch (SQLException e) {
                plugin.getLogger().warning("Failed to load cooldowns for " + uuid + ": " + e.getMessage());
            }
        });
    }

    public void unloadPlayer(UUID uuid) {
        // Only database mode drops the player here; file mode keeps every player in memory because
        // snapshot writes out the whole map.
        if (db.isEnabled()) cooldowns.remove(uuid); // the database keeps the stored copy
    }

    /**
     * Also prunes: an expired or absent entry is removed, and the player's map with it once empty,
     * before 0 is returned.
     */
    public long remainingSeconds(UUID uuid, String kitId) {
        Map<String, Long> playerCooldowns = cooldowns.get(uuid);
        if (playerCooldowns == null) return 0L;
        String key = normalize(kitId);
        long expiresAt = playerCooldowns.getOrDefault(key, 0L);
        long remaining = expiresAt - System.currentTimeMillis();
        if (remaining <= 0L) {
            playerCooldowns.remove(key);
            if (playerCooldowns.isEmpty()) cooldowns.remove(uuid);
            return 0L;
        }
        // Rounds up to whole seconds: 1500 ms left gives ceil(1.5) = 2, and 1 ms left gives 1, so
        // a running cooldown never reports 0.
        return Math.max(1L, (long) Math.ceil(remaining / 1000.0D));
    }

    public void start(UUID uuid, String kitId, Duration duration) {
        // A zero or negative duration starts nothing, so kits without a cooldown leave no entry.
        if (duration.isZero() || duration.isNegative()) return;
        long expiresAt = System.currentTimeMillis() + duration.toMillis();
        String key = normalize(kitId);
        // Overwrites any existing expiry for this kit, so restarting a cooldown replaces it rather
        // than extending it.
        cooldowns.computeIfAbsent(uuid, ignored -> new HashMap<>()).put(key, expiresAt);

        if (db.isEnabled()) {
            // The upsert stores the same key and expiry that went into memory; a failure is only
            // logged and the in-memory entry stays.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try (Connection conn = db.getConnection();
                        PreparedStatement stmt = conn.prepareStatement(
                                "INSERT INTO kit_cooldowns (uuid, kit_id, expires_at) VALUES (?, ?, ?) "
                                + "ON DUPLICATE KEY UPDATE expires_at = VALUES(expires_at)")) {
                    stmt.setString(1, uuid.toString());
                    stmt.setString(2, key);
                    stmt.setLong(3, expiresAt);
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    plugin.getLogger().warning("Failed to save cooldown for " + uuid + ": " + e.getMessage());
                }
            });
        } else {
            saveAsync();
        }
    }

    public void removeKit(String kitId) {
        String key = normalize(kitId);
        // Strips the kit from every player held in memory, then drops players left with no
        // cooldowns to keep the non-empty rule.
        cooldowns.values().forEach(map -> map.remove(key));
        cooldowns.entrySet().removeIf(entry -> entry.getValue().isEmpty());

        // In database mode the DELETE also clears rows for players who are not currently loaded.
        if (db.isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try (Connection conn = db.getConnection();
                        PreparedStatement stmt = conn.prepareStatement(
                                "DELETE FROM kit_cooldowns WHERE kit_id = ?")) {
                    stmt.setString(1, key);
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    plugin.getLogger().warning("Failed to remove kit cooldowns for " + key + ": " + e.getMessage());
                }
            });
        } else {
            saveAsync();
        }
    }

    public void renameKit(String oldKitId, String newKitId) {
        String oldKey = normalize(oldKitId);
        String newKey = normalize(newKitId);
        // Ids equal after lower-casing, such as Warrior and warrior, make this a no-op.
        if (oldKey.equals(newKey)) return;
        for (Map<String, Long> map : cooldowns.values()) {
            Long expiry = map.remove(oldKey);
            // If the player already had a cooldown under the new id, the later of the two expiries
            // wins.
            if (expiry != null) map.merge(newKey, expiry, Math::max);
        }
        cooldowns.entrySet().removeIf(entry -> entry.getValue().isEmpty());

        if (db.isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
                try (Connection conn = db.getConnection();
                        PreparedStatement stmt = conn.prepareStatement(
                                "UPDATE kit_cooldowns SET kit_id = ? WHERE kit_id = ?")) {
                    stmt.setString(1, newKey);
                    stmt.setString(2, oldKey);
                    stmt.executeUpdate();
                } catch (SQLException e) {
                    plugin.getLogger().warning("Failed to rename kit cooldowns from " + oldKey + " to " + newKey + ": " + e.getMessage());
                }
            });
        } else {
            saveAsync();
        }
    }

    public void saveAsync() {
        if (db.isEnabled() || file == null) return; // database mode writes each change directly
        storage.saveYamlAsync(file.toPath(), snapshot());
    }

    /**
     * Blocking counterpart of saveAsync, writing the same snapshot through storage.saveYamlNow.
     */
    public void saveNow() {
        if (db.isEnabled() || file == null) return;
        storage.saveYamlNow(file.toPath(), snapshot());
    }

    /**
     * Builds a fresh YAML tree of players.<uuid>.<kitId> set to expiry millis, tagged
     * schema-version 1; entries already expired are left out, as load would discard them anyway.
     */
    private YamlConfiguration snapshot() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", 1);
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Map<String, Long>> playerEntry : cooldowns.entrySet()) {
            for (Map.Entry<String, Long> kitEntry : playerEntry.getValue().entrySet()) {
                if (kitEntry.getValue() <= now) continue;
                yaml.set("players." + playerEntry.getKey() + "." + kitEntry.getKey(), kitEntry.getValue());
            }
        }
        return yaml;
    }

    private static String normalize(String kitId) {
        // Lower-cases with Locale.ROOT so keys match whatever the server's default locale is; null
        // becomes the empty string and surrounding whitespace is kept.
        return kitId == null ? "" : kitId.toLowerCase(Locale.ROOT);
    }
}
