/*
 * Keeps the server's kits in memory, loads them from kits.yml in the plugin data folder, and
 * writes a full snapshot back through the storage service after every change. load must run first:
 * it sets the config and file that every other method reads, parses each kit, runs one-off layout
 * and schema migrations with a backup before each rewrite, and registers kit permissions. Mutators
 * look kits up by normalized id, change the stored definition, resync permissions when ids or
 * permissions change, and queue an asynchronous save. Each player's own arrangement of a kit's
 * items is kept as an encoded string in their persistent data. Item handout applies that
 * arrangement to the kit's default layout before filling storage, armor and offhand slots.
 */
package com.jalsarel.kitsbypriyme.kit;

import com.jalsarel.kitsbypriyme.config.PluginConfig;
import com.jalsarel.kitsbypriyme.model.KitDefinition;
import com.jalsarel.kitsbypriyme.model.StoredItem;
import com.jalsarel.kitsbypriyme.storage.ItemCodec;
import com.jalsarel.kitsbypriyme.storage.StorageService;
import com.jalsarel.kitsbypriyme.util.ConfigUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class KitService {
    /**
     * Written into every snapshot as schema-version. On load, a file with a positive version below
     * this one is backed up and rewritten in the current format. A missing version reads as 0 and
     * is left as is.
     */
    public static final int KIT_SCHEMA_VERSION = 3;
    /**
     * Produces sortable, second-resolution prefixes for backup file names in the migrations
     * folder.
     */
    private static final DateTimeFormatter BACKUP_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final JavaPlugin plugin;
    private final StorageService storage;
    private final ItemCodec itemCodec;
    /**
     * Key in each player's persistent data container under which all their per-kit item
     * arrangements are stored as one string; the format is parsed in playerSorts.
     */
    private final NamespacedKey playerSortsKey;
    /**
     * Keyed by normalized kit id. Insertion order is kept, so snapshots list kits in load and
     * creation order, while all() sorts separately by slot.
     */
    private final Map<String, KitDefinition> kits = new LinkedHashMap<>();
    /**
     * Holds only the permission nodes this class registered itself, so syncPermissions never
     * unregisters nodes that were already present in the plugin manager.
     */
    private final Set<String> dynamicPermissions = new HashSet<>();

    /**
     * Set only by load; saves, slot lookups and default values all read these, so calling anything
     * before load fails.
     */
    private File file;
    private PluginConfig config;

    public KitService(JavaPlugin plugin, StorageService storage, ItemCodec itemCodec) {
        this.plugin = plugin;
        this.storage = storage;
        this.itemCodec = itemCodec;
        this.playerSortsKey = new NamespacedKey(plugin, "kit_sorts");
    }

    public void load(PluginConfig config) {
        this.config = config;
        this.file = new File(plugin.getDataFolder(), "kits.yml");
        // Removes sorts.yml from the data folder if present; sorts are read from player data only.
        deleteLegacySortsFile();
        // Recorded before saveResource so that a freshly copied bundled file skips both the demo
        // replacement and the schema migration below.
        boolean createdDefaultFile = !file.exists();
        if (createdDefaultFile) plugin.saveResource("kits.yml", false);
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        // Only an existing file whose kits section is exactly the two empty demo kits is replaced:
        // it is backed up, the bundled kits.yml is forced over it, and then it is reread.
        if (!createdDefaultFile && shouldReplaceOldDefaultKits(yaml)) {
            backupKitsFile("old-default-layout");
            plugin.saveResource("kits.yml", true);
            yaml = YamlConfiguration.loadConfiguration(file);
            plugin.getLogger().info("Installed default candle kit layout in kits.yml.");
        }
        // Read before the kits are rebuilt; 0 means the key is absent.
        int loadedSchema = yaml.getInt("schema-version", 0);
        // Clearing first lets load act as a reload, so kits removed from the file disappear from
        // memory.
        kits.clear();
        ConfigurationSection section = yaml.getConfigurationSection("kits");
        if (section != null) {
            for (String id : section.getKeys(false)) {
                // Invalid ids yield an empty Optional and are skipped.
                loadKit(yaml, id).ifPresent(kit -> kits.put(kit.id(), kit));
            }
        }
        // saveNow writes synchronously with the current schema number, so each old file is backed
        // up and rewritten only once.
        if (!createdDefaultFile && loadedSchema > 0 && loadedSchema < KIT_SCHEMA_VERSION) {
            backupKitsFile("schema-" + loadedSchema);
            saveNow();
            plugin.getLogger().info("Migrated kits.yml schema to version " + KIT_SCHEMA_VERSION + ".");
        }
        // Also runs on a freshly created file, but changes slots only while the five bundled
        // candle kits still sit in their old positions.
        if (centerOldDefaultCandleLayout()) {
            backupKitsFile("center-default-candles");
            saveNow();
            plugin.getLogger().info("Centered default candle kits in kits.yml.");
        }
        // Done last so the registered nodes match the kits just loaded; nodes from a previous load
        // that no kit uses are unregistered.
        syncPermissions();
    }

    /**
     * Returns copies ordered by slot, then id, so kits with the unset slot -1 come first and kits
     * sharing a slot have a fixed order.
     */
    public List<KitDefinition> all() {
        return kits.values().stream().map(KitDefinition::copy)
                .sorted(Comparator.<KitDefinition>comparingInt(KitDefinition::slot).thenComparing(KitDefinition::id))
                .toList();
    }

    public Optional<KitDefinition> find(String id) {
        // Callers receive copy() rather than the map's instance; changes meant to persist go
        // through the setters here, which also queue a save.
        KitDefinition kit = kits.get(KitDefinition.normalizeId(id));
        return kit == null ? Optional.empty() : Optional.of(kit.copy());
    }

    public boolean exists(String id) {
        return kits.containsKey(KitDefinition.normalizeId(id));
    }

    public KitDefinition createFromInventory(Player player, String id, int cooldownSeconds, int rarityStars) {
        // A kit already stored under the same normalized id is overwritten by the put below.
        String normalized = KitDefinition.normalizeId(id);
        KitDefinition kit = new KitDefinition(normalized);
        kit.displayName(defaultDisplayName(normalized));
        kit.displayMaterial(config.defaultDisplayMaterial());
        kit.description(config.defaultDescription());
        kit.cooldownSeconds(cooldownSeconds);
        kit.rarityStars(rarityStars);
        kit.permission(config.defaultPermission(normalized));
        // Takes the first unused slot in the GUI's preferred order; see nextFreeSlot.
        kit.slot(nextFreeSlot(config.guiSize()));
        kit.items(capturePlayerInventory(player));
        // The first non-empty item (storage, then armor, then offhand) becomes the icon as a
        // one-item stack; if encoding fails, only its material is taken.
        firstRealItem(player).ifPresent(item -> {
            ItemStack icon = item.clone();
            icon.setAmount(1);
            kit.displayMaterial(icon.getType());
            itemCodec.encode(icon).ifPresent(kit::iconData);
        });
        kits.put(normalized, kit);
        syncPermissions();
        saveAsync();
        return kit.copy();
    }

    public boolean delete(String id) {
        KitDefinition removed = kits.get(KitDefinition.normalizeId(id));
        if (removed == null) return false;
        // The sorts are read while the kit still exists, since playerSorts skips unknown kits.
        clearOnlinePlayerSorts(removed.id());
        kits.remove(removed.id());
        syncPermissions();
        saveAsync();
        return true;
    }

    public boolean rename(String oldId, String newId) {
        String oldNormalized = KitDefinition.normalizeId(oldId);
        String newNormalized = KitDefinition.normalizeId(newId);
        // Fails without changing anything when the new id is not a valid kit id, the old kit is
        // missing, or the new id is taken.
        if (!ConfigUtil.isKitId(newNormalized) || !kits.containsKey(oldNormalized) || kits.containsKey(newNormalized)) return false;
        KitDefinition old = kits.get(oldNormalized);
        KitDefinition renamed = copyAs(old, newNormalized);
        // A name still holding the generated title, such as VIP KIT for vip, is regenerated for
        // the new id; custom names are kept.
        if (old.displayName().contains(displayTitle(oldNormalized))) renamed.displayName(defaultDisplayName(newNormalized));
        // copyAs leaves the slot unset, so the old position is carried over explicitly, whereas
        // cloneKit picks a new free slot.
        renamed.slot(old.slot());
        kits.put(newNormalized, renamed);
        // Both ids exist while the sorts move: playerSorts reads only known kits, and
        // writePlayerSorts writes only known kits.
        renameOnlinePlayerSorts(oldNormalized, newNormalized);
        kits.remove(oldNormalized);
        syncPermissions();
        saveAsync();
        return true;
    }

    public boolean cloneKit(String sourceId, String targetId) {
        String sourceNormalized = KitDefinition.normalizeId(sourceId);
        String targetNormalized = KitDefinition.normalizeId(targetId);
        KitDefinition source = kits.get(sourceNormalized);
        if (!ConfigUtil.isKitId(targetNormalized) || source == null || kits.containsKey(targetNormalized)) return false;
        KitDefinition clone = copyAs(source, targetNormalized);
        // Computed before the clone is added, so the source's slot counts as used and the clone
        // gets another slot whenever one is free.
        clone.slot(nextFreeSlot(config.guiSize()));
        kits.put(targetNormalized, clone);
        syncPermissions();
        saveAsync();
        return true;
    }

    public boolean setCooldown(String id, int seconds) {
        KitDefinition kit = kits.get(KitDefinition.normalizeId(id));
        if (kit == null) return false;
        kit.cooldownSeconds(seconds);
        saveAsync();
        return true;
    }

    public boolean setRarity(String id, int stars) {
        KitDefinition kit = kits.get(KitDefinition.normalizeId(id));
        if (kit == null) return false;
        kit.rarityStars(stars);
        saveAsync();
        return true;
    }

    public boolean setPermission(String id, String permission) {
        KitDefinition kit = kits.get(KitDefinition.normalizeId(id));
        if (kit == null) return false;
        // none or clear store an empty permission, which syncPermissions skips, so the kit needs
        // no node. null or default restore the configured per-kit default, and anything else is
        // stored verbatim.
        if (permission != null && (permission.equalsIgnoreCase("none") || permission.equalsIgnoreCase("clear"))) {
            kit.permission("");
        } else {
            kit.permission(permission == null || permission.equalsIgnoreCase("default")
                    ? config.defaultPermission(kit.id())
                    : permission);
        }
        // Runs before saving so that a node no kit uses any more is unregistered and the new one
        // is added.
        syncPermissions();
        saveAsync();
        return true;
    }

    public boolean setSlot(String id, int slot) {
        // The configured GUI size is the upper bound for the target slot.
        return moveKitToSlot(id, slot, config.guiSize());
    }

    public boolean moveKitToSlot(String id, int targetSlot, int inventorySize) {
        // Slots outside 0..inventorySize-1 are rejected before any lookup.
        if (targetSlot < 0 || targetSlot >= inventorySize) return false;
        KitDefinition moving = kits.get(KitDefinition.normalizeId(id));
        if (moving == null) return false;
        int sourceSlot = moving.slot();
        // Finds another kit already at the target slot; if several share it, only the first found
        // is moved.
        KitDefinition target = kits.values().stream()
                .filter(kit -> !kit.id().equals(moving.id()))
                .filter(kit -> kit.slot() == targetSlot)
                .findFirst()
                .orElse(null);
        // Swaps positions: with A at 11 and B at 13, moving A to 13 leaves A at 13 and B at 11. If
        // A had the unset slot -1, B takes -1.
        moving.slot(targetSlot);
        if (target != null) target.slot(sourceSlot);
        saveAsync();
        return true;
    }

    public boolean setIcon(String id, ItemStack item) {
        KitDefinition kit = kits.get(KitDefinition.normalizeId(id));
        // Null, air or an unknown kit are rejected; the icon is stored as a single item, so the
        // held stack's amount never shows.
        if (kit == null || item == null || item.getType() == Material.AIR) return false;
        ItemStack icon = item.clone();
        icon.setAmount(1);
        kit.displayMaterial(icon.getType());
        // If encoding fails, the material still changes but the earlier icon data stays, and
        // buildIcon prefers that data.
        itemCodec.encode(icon).ifPresent(kit::iconData);
        saveAsync();
        return true;
    }

    public boolean setGlow(String id, boolean glow) {
        KitDefinition kit = kits.get(KitDefinition.normalizeId(id));
        if (kit == null) return false;
        kit.glow(glow);
        saveAsync();
        return true;
    }

    public boolean setAction(String id, String state, String text) {
        KitDefinition kit = kits.get(KitDefinition.normalizeId(id));
        if (kit == null) return false;
        // state must be non-null. Matching ignores case, each state accepts two aliases, and an
        // unknown state returns false before any save.
        switch (state.toLowerCase(Locale.ROOT)) {
            case "available", "claim" -> kit.actionAvailable(text);
            case "cooldown", "wait" -> kit.actionCooldown(text);
            case "locked", "lock" -> kit.actionLocked(text);
            default -> { return false; }
        }
        saveAsync();
        return true;
    }

    public boolean replaceItems(String id, ItemStack[] contents) {
        KitDefinition kit = kits.get(KitDefinition.normalizeId(id));
        if (kit == null) return false;
        // The array index becomes the stored slot; empty stacks and indices outside isKitItemSlot,
        // such as 36..44 or above 49, are dropped.
        kit.items(capture(contents));
        saveAsync();
        return true;
    }

    /**
     * Uses the same encoding as stored kit items and sorts, so results can be compared with
     * StoredItem data.
     */
    public Optional<String> itemData(ItemStack item) {
        return itemCodec.encode(item);
    }

    /**
     * Items whose stored data no longer decodes are left out, so the map can hold fewer entries
     * than kit.items(); keys are the stored slots.
     */
    public Map<Integer, ItemStack> decodeItemLayout(KitDefinition kit) {
        Map<Integer, ItemStack> items = new HashMap<>();
        for (StoredItem stored : kit.items()) {
            itemCodec.decode(stored.data()).ifPresent(item -> items.put(stored.slot(), item));
        }
        return items;
    }

    /**
     * Applies the player's saved arrangement to the default layout by matching encoded item
     * strings; a kit with no saved sort returns the default layout unchanged.
     */
    public Map<Integer, ItemStack> decodeItemLayout(KitDefinition kit, Player player) {
        Map<Integer, ItemStack> defaultLayout = decodeItemLayout(kit);
        List<StoredItem> sort = playerSorts(player).get(kit.id());
        if (sort == null || sort.isEmpty()) return defaultLayout;

        // Maps each encoded item to the slots it had in the sort, in sort order, so identical
        // stacks share one list.
        Map<String, List<Integer>> targetSlots = new HashMap<>();
        for (StoredItem stored : sort) {
            if (isKitItemSlot(stored.slot())) {
                targetSlots.computeIfAbsent(stored.data(), ignored -> new ArrayList<>()).add(stored.slot());
            }
        }

        Map<Integer, ItemStack> sorted = new LinkedHashMap<>();
        // Items are placed in ascending original slot so duplicates claim targets in a fixed
        // order. Example: default {0: sword, 1: bread} with sort sword@5, bread@0 gives {5: sword,
        // 0: bread}; two equal stacks at 0 and 1 with sort entries @3 and @4 go to 3 and 4.
        defaultLayout.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    ItemStack item = entry.getValue();
                    // An item follows the sort only if re-encoding it yields the exact string
                    // saved in the sort; otherwise the lookup misses and the item keeps its own
                    // slot if free.
                    String data = itemCodec.encode(item).orElse("");
                    int targetSlot = nextTargetSlot(targetSlots.get(data), sorted.keySet());
                    putSortedItem(sorted, targetSlot, entry.getKey(), item);
                });
        return sorted;
    }

    /**
     * Removes entries from the list as it goes, so each sorted slot goes to at most one matching
     * item; slots already filled or outside the kit range are discarded. Returns -1 when none
     * remain.
     */
    private int nextTargetSlot(List<Integer> slots, Set<Integer> occupied) {
        if (slots == null) return -1;
        while (!slots.isEmpty()) {
            int slot = slots.remove(0);
            if (isKitItemSlot(slot) && !occupied.contains(slot)) return slot;
        }
        return -1;
    }

    /**
     * Tries the sorted target, then the item's original slot, then the first free of the 41 kit
     * slots; when all are taken the item is not placed.
     */
    private void putSortedItem(Map<Integer, ItemStack> sorted, int targetSlot, int originalSlot, ItemStack item) {
        if (targetSlot >= 0 && !sorted.containsKey(targetSlot)) {
            sorted.put(targetSlot, item);
            return;
        }
        if (isKitItemSlot(originalSlot) && !sorted.containsKey(originalSlot)) {
            sorted.put(originalSlot, item);
            return;
        }
        for (int slot : fallbackItemSlots()) {
            if (!sorted.containsKey(slot)) {
                sorted.put(slot, item);
                return;
            }
        }
    }

    public ItemStack buildIcon(KitDefinition kit) {
        // Prefers the stored icon item; when it is absent or fails to decode, a plain stack of the
        // display material is used. The amount is forced to 1 either way.
        ItemStack icon = itemCodec.decode(kit.iconData()).orElseGet(() -> new ItemStack(kit.displayMaterial()));
        icon.setAmount(1);
        return icon;
    }

    public void saveAsync() {
        // The snapshot is built on the calling thread from the current map, so later edits do not
        // change what this call writes; only the write goes to storage.
        storage.saveYamlAsync(file.toPath(), snapshot());
    }

    public void saveNow() {
        storage.saveYamlNow(file.toPath(), snapshot());
    }

    public void giveItems(Player player, KitDefinition kit) {
        // Uses the player's own sorted layout rather than the raw stored slots.
        giveItems(player, decodeItemLayout(kit, player));
    }

    public void giveItems(Player player, Map<Integer, ItemStack> layout) {
        for (Map.Entry<Integer, ItemStack> entry : layout.entrySet()) {
            ItemStack item = entry.getValue().clone();
            int slot = entry.getKey();
            // equip returns true for an empty item (nothing to give) and for a successful armor or
            // offhand placement; other slots fall through.
            if (equip(player, slot, item)) continue;
            // Items never replace or merge with what the player holds: a taken storage slot, or an
            // equipment slot 45..49 whose piece is already worn (outside the storage array), means
            // the item is skipped.
            if (slot < 0 || slot >= player.getInventory().getStorageContents().length || !isEmpty(player.getInventory().getItem(slot))) continue;
            player.getInventory().setItem(slot, item);
        }
    }

    public boolean savePlayerSort(Player player, String kitId, ItemStack[] contents) {
        String normalized = KitDefinition.normalizeId(kitId);
        // Sorts are kept only for kits that exist.
        if (!kits.containsKey(normalized)) return false;
        Map<String, List<StoredItem>> sorts = playerSorts(player);
        List<StoredItem> items = capture(contents);
        // An empty captured layout deletes the player's sort, so the kit goes back to its default
        // arrangement.
        if (items.isEmpty()) sorts.remove(normalized);
        else sorts.put(normalized, items);
        writePlayerSorts(player, sorts);
        return true;
    }

    /**
     * No existence check is needed: writePlayerSorts drops unknown kits anyway, and removing an
     * absent key changes nothing.
     */
    public void clearPlayerSort(Player player, String kitId) {
        Map<String, List<StoredItem>> sorts = playerSorts(player);
        sorts.remove(KitDefinition.normalizeId(kitId));
        writePlayerSorts(player, sorts);
    }

    private boolean equip(Player player, int slot, ItemStack item) {
        // Empty items count as handled so giveItems skips them.
        if (isEmpty(item)) return true;
        // Slots 45..49 are helmet, chestplate, leggings, boots and offhand, matching
        // capturePlayerInventory; each piece is set only when that slot is empty, otherwise false
        // is returned.
        return switch (slot) {
            case 45 -> equipHelmet(player, item);
            case 46 -> equipChestplate(player, item);
            case 47 -> equipLeggings(player, item);
            case 48 -> equipBoots(player, item);
            case 49 -> equipOffhand(player, item);
            default -> false;
        };
    }

    private boolean equipHelmet(Player player, ItemStack item) {
        if (!isEmpty(player.getInventory().getHelmet())) return false;
        player.getInventory().setHelmet(item);
        return true;
    }

    private boolean equipChestplate(Player player, ItemStack item) {
        if (!isEmpty(player.getInventory().getChestplate())) return false;
        player.getInventory().setChestplate(item);
        return true;
    }

    private boolean equipLeggings(Player player, ItemStack item) {
        if (!isEmpty(player.getInventory().getLeggings())) return false;
        player.getInventory().setLeggings(item);
        return true;
    }

    private boolean equipBoots(Player player, ItemStack item) {
        if (!isEmpty(player.getInventory().getBoots())) return false;
        player.getInventory().setBoots(item);
        return true;
    }

    private boolean equipOffhand(Player player, ItemStack item) {
        if (!isEmpty(player.getInventory().getItemInOffHand())) return false;
        player.getInventory().setItemInOffHand(item);
        return true;
    }

    public Duration cooldownDuration(KitDefinition kit) {
        // Negative cooldowns are treated as zero.
        return Duration.ofSeconds(Math.max(0, kit.cooldownSeconds()));
    }

    private Optional<KitDefinition> loadKit(YamlConfiguration yaml, String id) {
        // Ids failing the kit id check are skipped with a warning instead of stopping the load.
        if (!ConfigUtil.isKitId(id)) {
            plugin.getLogger().warning("Skipping invalid kit id: " + id);
            return Optional.empty();
        }
        String path = "kits." + id + ".";
        KitDefinition kit = new KitDefinition(id);
        // Each missing key takes a default: the generated name, configured material, rarity,
        // permission and cooldown, slot -1, no glow and empty action texts.
        kit.displayName(yaml.getString(path + "display.name", "<aqua>" + id + " Kit"));
        // Unknown names and materials that are not items fall back to the configured default.
        kit.displayMaterial(material(yaml.getString(path + "display.material"), config.defaultDisplayMaterial()));
        kit.iconData(yaml.getString(path + "display.icon_data", null));
        kit.glow(yaml.getBoolean(path + "display.glow", false));
        kit.slot(yaml.getInt(path + "display.slot", -1));
        kit.description(yaml.getStringList(path + "display.description"));
        kit.rarityStars(yaml.getInt(path + "display.rarity_stars", config.defaultRarityStars()));
        kit.actionAvailable(yaml.getString(path + "display.actions.available", ""));
        kit.actionCooldown(yaml.getString(path + "display.actions.cooldown", ""));
        kit.actionLocked(yaml.getString(path + "display.actions.locked", ""));
        kit.permission(yaml.getString(path + "permission", config.defaultPermission(kit.id())));
        kit.cooldownSeconds(yaml.getInt(path + "cooldown_seconds", config.defaultCooldownSeconds()));
        kit.items(loadItems(yaml, path + "items"));
        return Optional.of(kit);
    }

    private boolean shouldReplaceOldDefaultKits(YamlConfiguration yaml) {
        ConfigurationSection section = yaml.getConfigurationSection("kits");
        // True only when the kits section holds exactly the ids night and star and both are still
        // empty demo kits; any extra kit or edit keeps the file.
        return section != null
                && section.getKeys(false).equals(Set.of("night", "star"))
                && isOldEmptyDemoKit(yaml, "night")
                && isOldEmptyDemoKit(yaml, "star");
    }

    private boolean centerOldDefaultCandleLayout() {
        // The four arrays run in parallel by index: kit id, expected slot, new slot and expected
        // candle material.
        String[] ids = {"default", "vip", "mvp", "legend", "nomad"};
        int[] oldSlots = {13, 14, 15, 16, 17};
        int[] newSlots = {11, 12, 13, 14, 15};
        Material[] materials = {
                Material.LIGHT_GRAY_CANDLE,
                Material.ORANGE_CANDLE,
                Material.MAGENTA_CANDLE,
                Material.PINK_CANDLE,
                Material.PURPLE_CANDLE
        };
        Set<String> defaultIds = Set.of(ids);
        // A missing kit, a moved kit or another material means the layout was edited, so nothing
        // changes.
        for (int i = 0; i < ids.length; i++) {
            KitDefinition kit = kits.get(ids[i]);
            if (kit == null
                    || kit.slot() != oldSlots[i]
                    || kit.displayMaterial() != materials[i]) {
                return false;
            }
        }
        // Aborts when a kit outside the five holds a destination slot; the five themselves may sit
        // there, since 13..15 are among their old slots.
        for (int slot : newSlots) {
            KitDefinition occupied = kits.values().stream()
                    .filter(other -> other.slot() == slot)
                    .filter(other -> !defaultIds.contains(other.id()))
                    .findFirst()
                    .orElse(null);
            if (occupied != null) return false;
        }
        // Every kit shifts two slots left, 13..17 becoming 11..15; the caller backs up and saves
        // when this returns true.
        for (int i = 0; i < ids.length; i++) {
            kits.get(ids[i]).slot(newSlots[i]);
        }
        return true;
    }

    private boolean isOldEmptyDemoKit(YamlConfiguration yaml, String id) {
        String path = "kits." + id + ".";
        // A demo kit has no items, no icon data, and a permission exactly equal to a fixed prefix
        // plus the id.
        return yaml.getMapList(path + "items").isEmpty()
                && yaml.getString(path + "display.icon_data") == null
                && yaml.getString(path + "permission", "").equals("kitsbynomad.claim." + id);
    }

    private List<StoredItem> loadItems(YamlConfiguration yaml, String path) {
        List<StoredItem> items = new ArrayList<>();
        for (Map<?, ?> map : yaml.getMapList(path)) {
            Object slotObject = map.get("slot");
            Object dataObject = map.get("data");
            // Entries with a non-numeric slot, a slot outside the kit range, or blank or
            // non-string data are dropped without a warning.
            if (slotObject instanceof Number slot
                    && isKitItemSlot(slot.intValue())
                    && dataObject instanceof String data
                    && !data.isBlank()) {
                items.add(new StoredItem(slot.intValue(), data));
            }
        }
        return items;
    }

    /**
     * Builds a fresh document each time, so kits removed from memory vanish from the file, and
     * schema-version is always the current one.
     */
    private YamlConfiguration snapshot() {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("schema-version", KIT_SCHEMA_VERSION);
        for (KitDefinition kit : kits.values()) {
            String path = "kits." + kit.id() + ".";
            yaml.set(path + "display.name", kit.displayName());
            yaml.set(path + "display.material", kit.displayMaterial().name());
            yaml.set(path + "display.icon_data", kit.iconData());
            yaml.set(path + "display.glow", kit.glow());
            yaml.set(path + "display.slot", kit.slot());
            yaml.set(path + "display.description", kit.description());
            yaml.set(path + "display.rarity_stars", kit.rarityStars());
            yaml.set(path + "display.actions.available", kit.actionAvailable());
            yaml.set(path + "display.actions.cooldown", kit.actionCooldown());
            yaml.set(path + "display.actions.locked", kit.actionLocked());
            yaml.set(path + "permission", kit.permission());
            yaml.set(path + "cooldown_seconds", kit.cooldownSeconds());
            // Items are written as a list of slot/data maps, the shape loadItems reads back.
            List<Map<String, Object>> items = new ArrayList<>();
            for (StoredItem item : kit.items()) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("slot", item.slot());
                map.put("data", item.data());
                items.add(map);
            }
            yaml.set(path + "items", items);
        }
        return yaml;
    }

    private KitDefinition copyAs(KitDefinition source, String newId) {
        KitDefinition copy = new KitDefinition(newId);
        // A name equal to the source's generated default is regenerated for the new id; custom
        // names carry over.
        copy.displayName(source.displayName().equals(defaultDisplayName(source.id())) ? defaultDisplayName(newId) : source.displayName());
        copy.displayMaterial(source.displayMaterial());
        copy.iconData(source.iconData());
        copy.glow(source.glow());
        copy.description(source.description());
        copy.rarityStars(source.rarityStars());
        copy.actionAvailable(source.actionAvailable());
        copy.actionCooldown(source.actionCooldown());
        copy.actionLocked(source.actionLocked());
        // A permission equal to the source's configured default, ignoring case, becomes the new
        // id's default; a custom node is shared with the source. The slot is left for the caller.
        copy.permission(source.permission().equalsIgnoreCase(config.defaultPermission(source.id())) ? config.defaultPermission(newId) : source.permission());
        copy.cooldownSeconds(source.cooldownSeconds());
        copy.items(source.items());
        return copy;
    }

    private List<StoredItem> capture(ItemStack[] contents) {
        List<StoredItem> items = new ArrayList<>();
        // The array index is the slot number; addCapturedItem filters slots and empty stacks.
        for (int slot = 0; slot < contents.length; slot++) addCapturedItem(items, slot, contents[slot]);
        return items;
    }

    private List<StoredItem> capturePlayerInventory(Player player) {
        List<StoredItem> items = capture(player.getInventory().getStorageContents());
        ItemStack[] armor = player.getInventory().getArmorContents();
        // Bukkit player armor is feet-to-head. GUI/storage snapshots use head-to-feet.
        for (int i = 0; i < 4 && i < armor.length; i++) {
            // i = 0 reads the last armor entry, the helmet, into 45, down to boots at 48, matching
            // the slots equip reads.
            addCapturedItem(items, 45 + i, armor[armor.length - 1 - i]);
        }
        addCapturedItem(items, 49, player.getInventory().getItemInOffHand());
        return items;
    }

    private void addCapturedItem(List<StoredItem> items, int slot, ItemStack item) {
        if (!isKitItemSlot(slot) || isEmpty(item)) return;
        // The stack is cloned before encoding; items that cannot be encoded are left out.
        itemCodec.encode(item.clone()).ifPresent(data -> items.add(new StoredItem(slot, data)));
    }

    private int nextFreeSlot(int size) {
        Set<Integer> used = new HashSet<>();
        // Every kit's slot counts as used, including -1.
        kits.values().forEach(kit -> used.add(kit.slot()));
        // Preferred slots come first, then any slot from 0 upwards; if the GUI is full the last
        // slot is reused, and a size of 0 or less gives 0.
        for (int slot : preferredSlots(size)) {
            if (!used.contains(slot)) return slot;
        }
        for (int slot = 0; slot < size; slot++) if (!used.contains(slot)) return slot;
        return Math.max(0, size - 1);
    }

    private List<Integer> preferredSlots(int size) {
        // Row 1 when the GUI has at least two rows, else row 0; columns fan out from the center.
        // Size 27 gives 11, 12, 13, 14, 15, 10, 16, 9, 17; size 9 gives 2..6, 1, 7, 0, 8.
        int row = size >= 18 ? 1 : 0;
        int base = row * 9;
        int[] columns = {2, 3, 4, 5, 6, 1, 7, 0, 8};
        List<Integer> slots = new ArrayList<>();
        for (int column : columns) {
            int slot = base + column;
            if (slot >= 0 && slot < size) slots.add(slot);
        }
        return slots;
    }

    private String displayTitle(String id) {
        // night_owl gives NIGHT OWL KIT, and starter-kit gives STARTER KIT without a doubled
        // suffix.
        String title = id.replace('-', ' ').replace('_', ' ').toUpperCase(Locale.ROOT);
        return title.endsWith("KIT") ? title : title + " KIT";
    }

    private String defaultDisplayName(String id) {
        // rename and copyAs compare against this exact string, so names stored in another format
        // count as custom.
        return "<bold><gradient:blue:aqua>" + displayTitle(id) + "</gradient></bold>";
    }

    private void backupKitsFile(String reason) {
        try {
            // Backups are named timestamp-kits-reason.yml. Files.copy does not overwrite, so a
            // second backup with the same name in the same second fails; any IOException is only
            // logged and the migration continues.
            Files.createDirectories(plugin.getDataFolder().toPath().resolve("migrations"));
            String timestamp = LocalDateTime.now().format(BACKUP_TIMESTAMP);
            Files.copy(
                    file.toPath(),
                    plugin.getDataFolder().toPath().resolve("migrations").resolve(timestamp + "-kits-" + reason + ".yml")
            );
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not back up kits.yml before migration: " + exception.getMessage());
        }
    }

    private void deleteLegacySortsFile() {
        File legacySorts = new File(plugin.getDataFolder(), "sorts.yml");
        // A failed delete only logs a warning; load carries on.
        if (legacySorts.exists() && !legacySorts.delete()) {
            plugin.getLogger().warning("Could not delete unused sorts.yml. Player sorting now uses player data instead.");
        }
    }

    /**
     * Format: kit entries split by ';', each kitId:items, items split by ',' as data@slot. For
     * example vip:AAA@3,BBB@45 gives vip with (3, AAA) and (45, BBB).
     */
    private Map<String, List<StoredItem>> playerSorts(Player player) {
        String stored = player.getPersistentDataContainer().get(playerSortsKey, PersistentDataType.STRING);
        Map<String, List<StoredItem>> sorts = new HashMap<>();
        if (stored == null || stored.isBlank()) return sorts;
        for (String kitPart : stored.split(";")) {
            int separator = kitPart.indexOf(':');
            // Skips entries with nothing before ':' or nothing after it.
            if (separator <= 0 || separator >= kitPart.length() - 1) continue;
            String kitId = KitDefinition.normalizeId(kitPart.substring(0, separator));
            // Sorts of kits that are not loaded are dropped here, so they vanish on the next
            // write.
            if (!kits.containsKey(kitId)) continue;
            List<StoredItem> items = new ArrayList<>();
            for (String itemPart : kitPart.substring(separator + 1).split(",")) {
                // The last '@' splits data from slot, so the data part may itself contain '@';
                // non-numeric slots are ignored.
                int itemSeparator = itemPart.lastIndexOf('@');
                if (itemSeparator <= 0 || itemSeparator >= itemPart.length() - 1) continue;
                try {
                    int slot = Integer.parseInt(itemPart.substring(itemSeparator + 1));
                    String data = itemPart.substring(0, itemSeparator);
                    if (isKitItemSlot(slot) && !data.isBlank()) items.add(new StoredItem(slot, data));
                } catch (NumberFormatException ignored) {
                }
            }
            // Kits left with no valid items are omitted.
            if (!items.isEmpty()) sorts.put(kitId, items);
        }
        return sorts;
    }

    private void writePlayerSorts(Player player, Map<String, List<StoredItem>> sorts) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, List<StoredItem>> entry : sorts.entrySet()) {
            // Unknown kits and empty lists are not written, so writing back a parsed map also
            // prunes stale kits.
            if (!kits.containsKey(entry.getKey()) || entry.getValue().isEmpty()) continue;
            if (builder.length() > 0) builder.append(';');
            builder.append(entry.getKey()).append(':');
            boolean first = true;
            for (StoredItem item : entry.getValue()) {
                if (!isKitItemSlot(item.slot()) || item.data().isBlank()) continue;
                if (!first) builder.append(',');
                builder.append(item.data()).append('@').append(item.slot());
                first = false;
            }
        }
        // An empty result removes the key entirely rather than storing an empty string.
        if (builder.length() == 0) {
            player.getPersistentDataContainer().remove(playerSortsKey);
        } else {
            player.getPersistentDataContainer().set(playerSortsKey, PersistentDataType.STRING, builder.toString());
        }
    }

    private Optional<ItemStack> firstRealItem(Player player) {
        // Search order is storage, then armor in its array order, then offhand; used only to pick
        // a new kit's icon.
        Optional<ItemStack> storage = firstRealItem(player.getInventory().getStorageContents());
        if (storage.isPresent()) return storage;
        Optional<ItemStack> armor = firstRealItem(player.getInventory().getArmorContents());
        if (armor.isPresent()) return armor;
        ItemStack offhand = player.getInventory().getItemInOffHand();
        return isEmpty(offhand) ? Optional.empty() : Optional.of(offhand);
    }

    private Optional<ItemStack> firstRealItem(ItemStack[] contents) {
        for (ItemStack item : contents) {
            if (!isEmpty(item)) return Optional.of(item);
        }
        return Optional.empty();
    }

    private boolean isEmpty(ItemStack item) {
        // Zero or negative amounts count as empty, as do null and air.
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    public boolean isKitItemSlot(int slot) {
        // Kit slots are 0..35 for player storage, 45..48 for armor from head to feet, and 49 for
        // the offhand; 36..44 are never used.
        return (slot >= 0 && slot < 36) || (slot >= 45 && slot <= 49);
    }

    private List<Integer> fallbackItemSlots() {
        // Holds the same 41 slots as isKitItemSlot in ascending order, used as the last placement
        // option.
        List<Integer> slots = new ArrayList<>(41);
        for (int slot = 0; slot < 36; slot++) slots.add(slot);
        for (int slot = 45; slot <= 49; slot++) slots.add(slot);
        return slots;
    }

    private void clearOnlinePlayerSorts(String kitId) {
        String normalized = KitDefinition.normalizeId(kitId);
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            Map<String, List<StoredItem>> sorts = playerSorts(player);
            // Only players who had a sort for this kit get their data rewritten.
            if (sorts.remove(normalized) != null) writePlayerSorts(player, sorts);
        }
    }

    private void renameOnlinePlayerSorts(String oldKitId, String newKitId) {
        String oldNormalized = KitDefinition.normalizeId(oldKitId);
        String newNormalized = KitDefinition.normalizeId(newKitId);
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            Map<String, List<StoredItem>> sorts = playerSorts(player);
            // Moves the list to the new id and rewrites; players with no sort for the old id are
            // untouched, and only online players are updated here.
            List<StoredItem> items = sorts.remove(oldNormalized);
            if (items == null) continue;
            sorts.put(newNormalized, items);
            writePlayerSorts(player, sorts);
        }
    }

    private Material material(String name, Material fallback) {
        Material material = name == null ? null : Material.matchMaterial(name);
        return material == null || !material.isItem() ? fallback : material;
    }

    private void syncPermissions() {
        PluginManager manager = plugin.getServer().getPluginManager();
        // Iterates a copy because entries are removed from the set inside the loop; a node is
        // unregistered only when no kit still uses it, ignoring case.
        for (String permission : new HashSet<>(dynamicPermissions)) {
            if (kits.values().stream().noneMatch(kit -> permission.equalsIgnoreCase(kit.permission()))) {
                manager.removePermission(permission);
                dynamicPermissions.remove(permission);
            }
        }
        for (KitDefinition kit : kits.values()) {
            String permission = kit.permission();
            // Blank and none mean no permission is required; nodes already registered are left
            // alone and not tracked.
            if (permission == null || permission.isBlank() || permission.equalsIgnoreCase("none")) continue;
            if (manager.getPermission(permission) != null) continue;
            // New nodes default to false, so only players granted them explicitly hold them.
            manager.addPermission(new Permission(permission, PermissionDefault.FALSE));
            dynamicPermissions.add(permission);
        }
    }
}
