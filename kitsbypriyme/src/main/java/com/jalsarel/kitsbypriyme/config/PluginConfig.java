/*
 * Reads every plugin setting once from a Bukkit FileConfiguration into final fields, using a
 * built-in default for each missing key and clamping several numbers into fixed ranges. Callers
 * get an instance only through load and then read it through the accessors, so settings edited
 * later take effect only when a new instance is loaded. Material names fall back to a given
 * material when they are blank, unknown or not an item. String lists are copied into unmodifiable
 * lists. A few accessors compute a value on each call: inventory sizes from row counts, a fresh
 * copy of the filler slots, and a permission with the kit id filled in.
 */
package com.jalsarel.kitsbypriyme.config;

import com.jalsarel.kitsbypriyme.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Immutable apart from the filler slot list, which is never exposed directly; each instance is a
 * snapshot of one configuration read.
 */
public final class PluginConfig {
    private final String brand;
    private final boolean updatesEnabled;
    private final String modrinthProject;
    private final String updateApiUrl;
    private final boolean notifyOpsOnJoin;
    private final int updateCheckIntervalMinutes;
    private final int updateTimeoutSeconds;
    private final List<String> updateLoaders;
    private final List<String> updateGameVersions;
    private final String guiTitle;
    private final int guiRows;
    private final boolean fillerEnabled;
    private final Material fillerMaterial;
    private final String fillerName;
    private final List<Integer> fillerSlots;
    private final List<String> loreTemplate;
    private final String actionAvailable;
    private final String actionCooldown;
    private final String actionLocked;
    private final String adminTitle;
    private final int adminRows;
    private final String previewTitle;
    private final int previewRows;
    private final String editorTitle;
    private final int editorRows;
    private final boolean soundsEnabled;
    private final float soundVolume;
    private final float soundPitch;
    private final String soundClaim;
    private final String soundCooldown;
    private final String soundLocked;
    private final String soundNoSpace;
    private final String soundEmpty;
    private final String soundAdmin;
    private final boolean databaseEnabled;
    private final String databaseHost;
    private final int databasePort;
    private final String databaseName;
    private final String databaseUsername;
    private final String databasePassword;
    private final int databasePoolSize;
    private final boolean clearInventoryBeforeClaim;
    private final int defaultCooldownSeconds;
    private final int defaultRarityStars;
    private final String defaultPermission;
    private final Material defaultDisplayMaterial;
    private final List<String> defaultDescription;
    private final String starFilled;
    private final String starEmpty;
    private final String noCooldownText;
    private final String timeDay;
    private final String timeHour;
    private final String timeMinute;
    private final String timeSecond;

    /**
     * Private, so load is the only way in. Each getter call passes its default inline, and that
     * default is used only when the key is absent.
     */
    private PluginConfig(FileConfiguration config) {
        this.brand = config.getString("brand", "<gradient:blue:aqua>KitsByExample</gradient>");
        this.updatesEnabled = config.getBoolean("updates.enabled", true);
        this.modrinthProject = config.getString("updates.modrinth_project", "kitsbyexample");
        this.updateApiUrl = config.getString("updates.api_url", "https://api.modrinth.com/v2");
        this.notifyOpsOnJoin = config.getBoolean("updates.notify_ops_on_join", true);
        // Floors the interval at 5 minutes: a configured 1 becomes 5, and a missing key gives 60.
        this.updateCheckIntervalMinutes = Math.max(5, config.getInt("updates.check_interval_minutes", 60));
        // Keeps the timeout within 1 to 30 seconds: 0 becomes 1, 120 becomes 30, and a missing key
        // gives 5.
        this.updateTimeoutSeconds = Math.max(1, Math.min(30, config.getInt("updates.timeout_seconds", 5)));
        // Bukkit returns an empty list for a missing list key, and strings also maps null to an
        // empty list. Either way these fields are never null.
        this.updateLoaders = strings(config.getStringList("updates.include_loaders"));
        this.updateGameVersions = strings(config.getStringList("updates.game_versions"));
        this.guiTitle = config.getString("gui.title", "<gray>Kits");
        // Rows pass through ConfigUtil.clampRows before they are stored, so guiSize is computed
        // from the clamped value rather than the raw setting.
        this.guiRows = ConfigUtil.clampRows(config.getInt("gui.size_rows", 3));
        this.fillerEnabled = config.getBoolean("gui.filler.enabled", true);
        // No default is given to getString here, so a missing key yields null and material
        // substitutes black stained glass pane.
        this.fillerMaterial = material(config.getString("gui.filler.material"), Material.BLACK_STAINED_GLASS_PANE);
        this.fillerName = config.getString("gui.filler.name", " ");
        // Stored as returned rather than through strings; isolation comes from the accessor, which
        // hands out a copy.
        this.fillerSlots = config.getIntegerList("gui.filler.slots");
        this.loreTemplate = strings(config.getStringList("gui.lore_template"));
        this.actionAvailable = config.getString("gui.actions.available", "<bold><yellow>→ CLICK to Claim</yellow></bold>");
        this.actionCooldown = config.getString("gui.actions.cooldown", "<bold><gold>→ WAIT {remaining}</gold></bold>");
        this.actionLocked = config.getString("gui.actions.locked", "<bold><red>→ LOCKED</red></bold>");
        this.adminTitle = config.getString("admin_gui.title", "<dark_gray>Kits Admin");
        this.adminRows = ConfigUtil.clampRows(config.getInt("admin_gui.size_rows", 6));
        this.previewTitle = config.getString("preview.title", "<dark_gray>Preview: <aqua>{kit}");
        // Preview and editor menus are fixed at six rows and are not read from the file, unlike
        // the main and admin menus.
        this.previewRows = 6;
        this.editorTitle = config.getString("editor.title", "<dark_gray>Edit Kit: <aqua>{kit}");
        this.editorRows = 6;
        this.soundsEnabled = config.getBoolean("sounds.enabled", true);
        // Volume and pitch are floored at 0 with no upper bound: -1.5 becomes 0.0, while 3.0 is
        // kept.
        this.soundVolume = (float) Math.max(0.0D, config.getDouble("sounds.volume", 0.8D));
        this.soundPitch = (float) Math.max(0.0D, config.getDouble("sounds.pitch", 1.0D));
        this.soundClaim = config.getString("sounds.claim", "entity.player.levelup");
        this.soundCooldown = config.getString("sounds.cooldown", "block.note_block.bass");
        this.soundLocked = config.getString("sounds.locked", "entity.villager.no");
        this.soundNoSpace = config.getString("sounds.no_space", "entity.villager.no");
        this.soundEmpty = config.getString("sounds.empty", "block.note_block.bass");
        this.soundAdmin = config.getString("sounds.admin", "ui.button.click");
        this.databaseEnabled = config.getBoolean("database.enabled", false);
        this.databaseHost = config.getString("database.host", "localhost");
        this.databasePort = config.getInt("database.port", 3306);
        this.databaseName = config.getString("database.database", "kits");
        this.databaseUsername = config.getString("database.username", "root");
        this.databasePassword = config.getString("database.password", "");
        this.databasePoolSize = config.getInt("database.pool_size", 10);
        this.clearInventoryBeforeClaim = config.getBoolean("clear_inventory_before_claim", true);
        // Negative cooldowns become 0. For example, -30 is stored as 0, and a missing key gives
        // 900 seconds.
        this.defaultCooldownSeconds = Math.max(0, config.getInt("defaults.cooldown_seconds", 900));
        // Stars are clamped to 0 through 5: 7 becomes 5, and -2 becomes 0.
        this.defaultRarityStars = Math.max(0, Math.min(5, config.getInt("defaults.rarity_stars", 5)));
        // A template whose {kit} marker is filled in per kit by defaultPermission(String). It is
        // stored unexpanded.
        this.defaultPermission = config.getString("defaults.permission", "kitsbyexample.claim.{kit}");
        this.defaultDisplayMaterial = material(config.getString("defaults.display_material"), Material.CHEST);
        this.defaultDescription = strings(config.getStringList("defaults.description"));
        this.starFilled = config.getString("format.star_filled", "★");
        this.starEmpty = config.getString("format.star_empty", "☆");
        this.noCooldownText = config.getString("format.no_cooldown", "None");
        this.timeDay = config.getString("format.time_day", "{value}d");
        this.timeHour = config.getString("format.time_hour", "{value}h");
        this.timeMinute = config.getString("format.time_minute", "{value}m");
        this.timeSecond = config.getString("format.time_second", "{value}s");
    }

    public static PluginConfig load(FileConfiguration config) {
        return new PluginConfig(config);
    }

    /**
     * Resolves a configured name with Material.matchMaterial. The fallback is returned when the
     * name is null or blank, when nothing matches, or when the match exists but is not an item.
     * For example, an unrecognised name yields the fallback rather than null.
     */
    private static Material material(String value, Material fallback) {
        if (value == null || value.isBlank()) return fallback;
        Material material = Material.matchMaterial(value);
        return material == null || !material.isItem() ? fallback : material;
    }

    /**
     * List.copyOf gives an unmodifiable copy, so later changes to the source list do not show
     * through. It throws NullPointerException if any element is null.
     */
    private static List<String> strings(List<String> values) {
        return values == null ? List.of() : List.copyOf(values);
    }

    public String brand() { return brand; }
    public boolean updatesEnabled() { return updatesEnabled; }
    public String modrinthProject() { return modrinthProject; }
    public String updateApiUrl() { return updateApiUrl; }
    public boolean notifyOpsOnJoin() { return notifyOpsOnJoin; }
    public int updateCheckIntervalMinutes() { return updateCheckIntervalMinutes; }
    public int updateTimeoutSeconds() { return updateTimeoutSeconds; }
    public List<String> updateLoaders() { return updateLoaders; }
    public List<String> updateGameVersions() { return updateGameVersions; }
    public String guiTitle() { return guiTitle; }
    public int guiRows() { return guiRows; }
    /**
     * Converts the stored row count to a slot count on every call via ConfigUtil.rowsToSize.
     */
    public int guiSize() { return ConfigUtil.rowsToSize(guiRows); }
    public boolean fillerEnabled() { return fillerEnabled; }
    public Material fillerMaterial() { return fillerMaterial; }
    public String fillerName() { return fillerName; }
    /**
     * Returns a new ArrayList on each call, so callers may add or remove slots without changing
     * the stored configuration.
     */
    public List<Integer> fillerSlots() { return new ArrayList<>(fillerSlots); }
    public List<String> loreTemplate() { return loreTemplate; }
    public String actionAvailable() { return actionAvailable; }
    public String actionCooldown() { return actionCooldown; }
    public String actionLocked() { return actionLocked; }
    public String adminTitle() { return adminTitle; }
    /**
     * The admin row count has no accessor of its own; only the derived slot count is exposed.
     */
    public int adminSize() { return ConfigUtil.rowsToSize(adminRows); }
    public String previewTitle() { return previewTitle; }
    public int previewSize() { return ConfigUtil.rowsToSize(previewRows); }
    public String editorTitle() { return editorTitle; }
    public int editorSize() { return ConfigUtil.rowsToSize(editorRows); }
    public boolean soundsEnabled() { return soundsEnabled; }
    public float soundVolume() { return soundVolume; }
    public float soundPitch() { return soundPitch; }
    public String soundClaim() { return soundClaim; }
    public String soundCooldown() { return soundCooldown; }
    public String soundLocked() { return soundLocked; }
    public String soundNoSpace() { return soundNoSpace; }
    public String soundEmpty() { return soundEmpty; }
    public String soundAdmin() { return soundAdmin; }
    public boolean databaseEnabled() { return databaseEnabled; }
    public String databaseHost() { return databaseHost; }
    public int databasePort() { return databasePort; }
    public String databaseName() { return databaseName; }
    public String databaseUsername() { return databaseUsername; }
    public String databasePassword() { return databasePassword; }
    public int databasePoolSize() { return databasePoolSize; }
    public boolean clearInventoryBeforeClaim() { return clearInventoryBeforeClaim; }
    public int defaultCooldownSeconds() { return defaultCooldownSeconds; }
    public int defaultRarityStars() { return defaultRarityStars; }
    /**
     * Replaces every {kit} occurrence with the given id. For example, a template
     * "example.claim.{kit}" with id "starter" gives "example.claim.starter". A template without
     * the marker is returned unchanged.
     */
    public String defaultPermission(String kitId) { return defaultPermission.replace("{kit}", kitId); }
    public Material defaultDisplayMaterial() { return defaultDisplayMaterial; }
    public List<String> defaultDescription() { return defaultDescription; }
    public String starFilled() { return starFilled; }
    public String starEmpty() { return starEmpty; }
    public String noCooldownText() { return noCooldownText; }
    public String timeDay() { return timeDay; }
    public String timeHour() { return timeHour; }
    public String timeMinute() { return timeMinute; }
    public String timeSecond() { return timeSecond; }
}
