/*
 * Upgrades old data files: a kits.yml without a schema version is rewritten in the current layout,
 * and cooldowns.json is converted into a new cooldowns.yml. Before writing, each migration copies
 * its source file into a timestamped folder under migrations, then saves the result through the
 * storage service's immediate save. Items pass through the codec's legacy conversion, so entries
 * it cannot read are dropped. Kit migration overwrites kits.yml in place, while cooldown migration
 * leaves the JSON file beside the new YAML file.
 */
package com.jalsarel.kitsbypriyme.storage;

import com.jalsarel.kitsbypriyme.config.PluginConfig;
import com.jalsarel.kitsbypriyme.kit.KitService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Migrates old YAML and legacy JSON cooldown data without deleting originals. */
public final class MigrationService {

    /**
     * Matches a JSON key of the form "kit:<id>" followed by a flat object; group 1 is the kit id
     * and group 2 the object body, which cannot contain a closing brace.
     */
    private static final Pattern KIT_COOLDOWN_BLOCK = Pattern
        .compile("\"kit:([^\"]+)\"\\s*:\\s*\\{([^}]*)}");
    /**
     * Inside one kit block, matches a 36-character UUID-shaped key whose value is a plain integer;
     * group 1 is the key and group 2 the digits.
     */
    private static final Pattern UUID_EXPIRY = Pattern
        .compile("\"([0-9a-fA-F-]{36})\"\\s*:\\s*(\\d+)");

    private final JavaPlugin plugin;
    private final StorageService storage;
    private final ItemCodec itemCodec;

    public MigrationService(JavaPlugin plugin, StorageService storage, ItemCodec itemCodec) {
        this.plugin = plugin;
        this.storage = storage;
        this.itemCodec = itemCodec;
    }

    /**
     * Both migrations run on every call, even when the first returns true; the result is true if
     * either one wrote a file.
     */
    public boolean migrateIfNeeded(PluginConfig config) {
        boolean migratedKits = migrateKits(config);
        boolean migratedCooldowns = migrateCooldowns();
        return migratedKits || migratedCooldowns;
    }

    private boolean migrateKits(PluginConfig config) {
        File file = new File(plugin.getDataFolder(), "kits.yml");
        if (!file.exists()) return false;
        YamlConfiguration old = YamlConfiguration.loadConfiguration(file);
        // The migrated file is written with the current schema-version, so a second start returns
        // here and never migrates twice.
        if (old.getInt("schema-version", 0) >= 1 || old.getConfigurationSection("kits") == null) return false;
        backup(file);
        YamlConfiguration migrated = new YamlConfiguration();
        migrated.set("schema-version", KitService.KIT_SCHEMA_VERSION);
        ConfigurationSection kits = old.getConfigurationSection("kits");
        if (kits == null) return false;
        for (String id : kits.getKeys(false)) {
            String path = "kits." + id + ".";
            // Fields missing from the old file get defaults: the name becomes "<aqua>" plus the id
            // plus " Kit", the slot becomes -1, and the old lore list becomes the description.
            migrated.set(path + "display.name", old.getString(path + "display.name", "<aqua>" + id + " Kit"));
            migrated.set(path + "display.material", materialName(old.getString(path + "display.material"), config.defaultDisplayMaterial()));
            // Setting null leaves icon_data out of the written section.
            migrated.set(path + "display.icon_data", null);
            migrated.set(path + "display.glow", false);
            migrated.set(path + "display.slot", old.getInt(path + "display.slot", -1));
            migrated.set(path + "display.description", old.getStringList(path + "display.lore"));
            migrated.set(path + "display.rarity_stars", config.defaultRarityStars());
            migrated.set(path + "display.actions.available", "");
            migrated.set(path + "display.actions.cooldown", "");
            migrated.set(path + "display.actions.locked", "");
            migrated.set(path + "permission", migratePermission(id, old.getString(path + "permission"), config));
            // The old key "cooldown" becomes cooldown_seconds, falling back to the configured
            // default when absent.
            migrated.set(path + "cooldown_seconds", old.getInt(path + "cooldown", config.defaultCooldownSeconds()));
            migrated.set(path + "items", migrateItems(old, path));
        }
        storage.saveYamlNow(file.toPath(), migrated);
        return true;
    }

    /**
     * Items come from a "layout" section keyed by slot number when it exists; otherwise the old
     * "items" list is used, with each entry's index as its slot. Non-integer keys are skipped,
     * e.g. "5" gives slot 5 while "head" is ignored.
     */
    private List<Map<String, Object>> migrateItems(YamlConfiguration old, String path) {
        List<Map<String, Object>> items = new ArrayList<>();
        ConfigurationSection layout = old.getConfigurationSection(path + "layout");
        if (layout != null) {
            for (String slotText : layout.getKeys(false)) {
                int slot;
                try { slot = Integer.parseInt(slotText); } catch (NumberFormatException ignored) { continue; }
                addMigratedItem(items, slot, layout.getString(slotText));
            }
            // When a layout section exists, the plain items list is never read.
            return items;
        }
        List<String> legacyItems = old.getStringList(path + "items");
        for (int slot = 0; slot < legacyItems.size(); slot++) {
            addMigratedItem(items, slot, legacyItems.get(slot));
        }
        return items;
    }

    /**
     * Entries whose legacy data cannot be converted add nothing, so that slot is simply empty in
     * the migrated kit.
     */
    private void addMigratedItem(List<Map<String, Object>> items, int slot, String legacyData) {
        itemCodec.convertLegacy(legacyData).ifPresent(data -> {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("slot", slot);
            item.put("data", data);
            items.add(item);
        });
    }

    private boolean migrateCooldowns() {
        File oldFile = new File(plugin.getDataFolder(), "cooldowns.json");
        File newFile = new File(plugin.getDataFolder(), "cooldowns.yml");
        // Runs only while the JSON file exists and no YAML file has been written yet, which keeps
        // a restart from overwriting converted cooldowns.
        if (!oldFile.exists() || newFile.exists()) return false;
        backup(oldFile);
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", 1);
        try {
            String json = Files.readString(oldFile.toPath());
            Matcher kitMatcher = KIT_COOLDOWN_BLOCK.matcher(json);
            while (kitMatcher.find()) {
                String kitId = kitMatcher.group(1);
                // Each player entry is stored under players.<uuid>.<kitId>; for example, a block
                // for "kit:starter" holding one UUID yields players.<uuid>.starter set to the
                // parsed number.
                Matcher playerMatcher = UUID_EXPIRY.matcher(kitMatcher.group(2));
                while (playerMatcher.find()) yaml.set("players." + playerMatcher.group(1) + "." + kitId, Long.parseLong(playerMatcher.group(2)));
            }
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not migrate legacy cooldowns.json: " + exception.getMessage());
            // On a read failure nothing is written and false is returned, but the backup copy made
            // above remains.
            return false;
        }
        storage.saveYamlNow(newFile.toPath(), yaml);
        return true;
    }

    /**
     * A blank permission, "none", or the old "kits.<id>" form is replaced with the config's
     * default permission for that kit; any other value is kept as written.
     */
    private String migratePermission(String id, String permission, PluginConfig config) {
        if (permission == null || permission.isBlank() || permission.equalsIgnoreCase("none")
            || permission.equalsIgnoreCase("kits." + id)) {
            return config.defaultPermission(id);
        }
        return permission;
    }

    /**
     * Unknown names, and materials that cannot exist as items, fall back to the configured default
     * display material.
     */
    private String materialName(String input, Material fallback) {
        Material material = input == null ? null : Material.matchMaterial(input);
        return material != null && material.isItem() ? material.name() : fallback.name();
    }

    /**
     * Copies go to migrations/<yyyyMMdd-HHmmss>/ under the data folder, so files backed up in the
     * same second share one folder. A failed copy is only logged, and the migration continues.
     */
    private void backup(File file) {
        try {
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
            File directory = new File(plugin.getDataFolder(), "migrations/" + stamp);
            Files.createDirectories(directory.toPath());
            Files.copy(file.toPath(), new File(directory, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not back up " + file.getName() + ": " + exception.getMessage());
        }
    }
}
