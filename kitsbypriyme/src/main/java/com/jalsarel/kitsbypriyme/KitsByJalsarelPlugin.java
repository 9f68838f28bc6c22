/*
 * Bukkit plugin entry point that builds every service, wires them together and ties their loading
 * and saving to the server lifecycle. On enable it first upgrades an older generated config.yml,
 * then constructs the services, loads them all through reloadAll, and only then registers the kit
 * command and the menu, update and player listeners. reloadAll is also handed to the command as
 * the /kit reload action, so startup and reload follow the same order. On disable, menus are
 * closed and storage is given five seconds to shut down before kits and cooldowns are saved and
 * the database is closed. Player join and quit load and unload that player's cooldown data.
 */
package com.jalsarel.kitsbypriyme;

import com.jalsarel.kitsbypriyme.command.KitCommand;
import com.jalsarel.kitsbypriyme.config.MessageService;
import com.jalsarel.kitsbypriyme.config.PluginConfig;
import com.jalsarel.kitsbypriyme.gui.MenuService;
import com.jalsarel.kitsbypriyme.kit.ClaimService;
import com.jalsarel.kitsbypriyme.kit.CooldownService;
import com.jalsarel.kitsbypriyme.kit.KitService;
import com.jalsarel.kitsbypriyme.metrics.BStatsService;
import com.jalsarel.kitsbypriyme.storage.DatabaseManager;
import com.jalsarel.kitsbypriyme.storage.ItemCodec;
import com.jalsarel.kitsbypriyme.storage.MigrationService;
import com.jalsarel.kitsbypriyme.storage.StorageService;
import com.jalsarel.kitsbypriyme.update.UpdateService;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.Objects;

import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class KitsByJalsarelPlugin extends JavaPlugin implements Listener {
    private DatabaseManager database;
    private StorageService storage;
    private ItemCodec itemCodec;
    private MessageService messages;
    private CooldownService cooldowns;
    private KitService kits;
    private ClaimService claims;
    private MenuService menus;
    private MigrationService migration;
    private UpdateService updates;
    private BStatsService bstats;
    /**
     * Parsed settings, replaced on every reloadAll and then pushed into the claim, menu and update
     * services.
     */
    private PluginConfig config;

    @Override
    public void onEnable() {
        // saveDefaultConfig only writes the bundled file when none exists, so the upgrade step
        // below only changes files generated earlier, before reloadConfig first reads them.
        saveDefaultConfig();
        upgradeConfigDefaults();

        // Construction only wires dependencies; storage and database must exist before cooldowns,
        // kits and migration receive them, and nothing reads data until reloadAll.
        storage = new StorageService(this);
        database = new DatabaseManager(this);
        itemCodec = new ItemCodec();
        messages = new MessageService(this);
        cooldowns = new CooldownService(this, storage, database);
        kits = new KitService(this, storage, itemCodec);
        claims = new ClaimService(kits, cooldowns, messages);
        menus = new MenuService(this, kits, claims, cooldowns, messages);
        migration = new MigrationService(this, storage, itemCodec);
        updates = new UpdateService(this, messages);
        bstats = new BStatsService(this);

        // Services are loaded before the command and listeners are registered, so no command or
        // event reaches an unloaded service.
        reloadAll();
        registerCommand();
        getServer().getPluginManager().registerEvents(menus, this);
        getServer().getPluginManager().registerEvents(updates, this);
        getServer().getPluginManager().registerEvents(this, this);
        getLogger().info("KitsByJalsarel rewrite enabled.");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because fields not yet assigned when onEnable stopped early
        // stay null here.
        if (menus != null) menus.closeAll();
        if (updates != null) updates.stop();
        // Storage gets up to five seconds to finish before kits and cooldowns are saved.
        if (storage != null) storage.shutdown(Duration.ofSeconds(5));
        if (kits != null) kits.saveNow();
        if (cooldowns != null) cooldowns.saveNow();
        // Closed last: cooldowns.saveNow leaves cooldowns.yml alone only while the database is open.
        if (database != null) database.close();
    }

    /**
     * Order matters: messages and PluginConfig come first, and legacy migration runs before
     * database, kits and cooldowns load, so migrated data is what they read.
     */
    public void reloadAll() {
        reloadConfig();
        messages.load();
        config = PluginConfig.load(getConfig());
        if (migration.migrateIfNeeded(config)) getLogger().info("Migrated legacy KitsPlugin data.");
        database.load(config);
        kits.load(config);
        cooldowns.load();
        claims.config(config);
        menus.config(config);
        updates.start(config);
        bstats.start();
    }

    private void registerCommand() {
        KitCommand command = new KitCommand(kits, claims, cooldowns, menus, messages, this::reloadAll);
        PluginCommand pluginCommand = Objects.requireNonNull(getCommand("kit"), "kit command missing from plugin.yml");
        pluginCommand.setExecutor(command);
        pluginCommand.setTabCompleter(command);
    }

    /**
     * Non-destructive rewrites for older generated configs. Only values still
     * equal to the old defaults are replaced; missing keys are added.
     */
    private void upgradeConfigDefaults() {
        File file = new File(getDataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // A file with no config_version is treated as version 1 and gets both upgrade steps.
        int version = yaml.getInt("config_version", 1);
        boolean changed = false;
        // Values are replaced only while they still equal the old default: gui.size_rows 4 becomes
        // 3, while a customised 5 is kept.
        if (version < 2) {
            changed |= replaceDefault(yaml, "gui.title", "<dark_gray>Server Kits", "<gray>Kits");
            changed |= replaceDefault(yaml, "gui.size_rows", 4, 3);
            changed |= replaceDefault(yaml, "gui.filler.material", "GRAY_STAINED_GLASS_PANE", "BLACK_STAINED_GLASS_PANE");
            List<String> lore = yaml.getStringList("gui.lore_template");
            // getStringList gives an empty list for a missing path, which is skipped; a one-line
            // template whose only line holds {kit} becomes an empty list.
            if (!lore.isEmpty() && lore.get(0).contains("{kit}")) {
                yaml.set("gui.lore_template", lore.subList(1, lore.size()));
                changed = true;
            }
        }
        // Sound settings are only added where absent, so existing sound values are never
        // overwritten.
        if (version < 3) {
            changed |= setMissing(yaml, "sounds.enabled", true);
            changed |= setMissing(yaml, "sounds.volume", 0.8d);
            changed |= setMissing(yaml, "sounds.pitch", 1.0d);
            changed |= setMissing(yaml, "sounds.claim", "entity.player.levelup");
            changed |= setMissing(yaml, "sounds.cooldown", "block.note_block.bass");
            changed |= setMissing(yaml, "sounds.locked", "entity.villager.no");
            changed |= setMissing(yaml, "sounds.no_space", "entity.villager.no");
            changed |= setMissing(yaml, "sounds.empty", "block.note_block.bass");
            changed |= setMissing(yaml, "sounds.admin", "ui.button.click");
        }
        // The file is saved whenever it started below version 3, even with no value changed, so
        // config_version 3 is stamped and later starts skip both steps.
        if (version < 3 || changed) {
            yaml.set("config_version", 3);
            try {
                yaml.save(file);
                if (changed) getLogger().info("Updated config.yml defaults.");
            } catch (IOException exception) {
                // A failed save is only logged; startup continues with whatever the file holds.
                getLogger().warning("Could not update config.yml defaults: " + exception.getMessage());
            }
        }
    }

    private boolean replaceDefault(YamlConfiguration yaml, String path, String oldValue, String newValue) {
        // Calling equals on the old value also covers a missing path, where getString returns null
        // and nothing is replaced.
        if (!oldValue.equals(yaml.getString(path))) return false;
        yaml.set(path, newValue);
        return true;
    }

    private boolean replaceDefault(YamlConfiguration yaml, String path, int oldValue, int newValue) {
        // A missing path reads as 0 here, so it never matches the old value 4 and is left absent.
        if (yaml.getInt(path) != oldValue) return false;
        yaml.set(path, newValue); return true;
    }

    private boolean setMissing(YamlConfiguration yaml, String path, Object value) {
        // Any existing value, even of a different type, counts as present and is kept.
        if (yaml.contains(path)) return false;
        yaml.set(path, value); return true;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (cooldowns != null) cooldowns.loadPlayer(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (cooldowns != null) cooldowns.unloadPlayer(event.getPlayer().getUniqueId());
    }
}
