/*
 * Builds chest menus for the kit list, a kit preview, a per-player sort view, the admin list, the
 * item editor and a delete confirmation. Each open method creates a holder-tagged inventory with a
 * slot-to-action map, and show stores it as the viewer's session. The click and drag listeners
 * cancel moves outside the allowed slots and run the clicked slot's action. The close listener
 * drops the session and any picked kit, then saves sort or editor contents through KitService.
 * config must be set before any menu opens, because titles, sizes, filler and lore all read it.
 */
package com.jalsarel.kitsbypriyme.gui;

import com.jalsarel.kitsbypriyme.config.MessageService;
import com.jalsarel.kitsbypriyme.config.PluginConfig;
import com.jalsarel.kitsbypriyme.kit.ClaimService;
import com.jalsarel.kitsbypriyme.kit.CooldownService;
import com.jalsarel.kitsbypriyme.kit.KitService;
import com.jalsarel.kitsbypriyme.model.KitDefinition;
import com.jalsarel.kitsbypriyme.util.SoundUtil;
import com.jalsarel.kitsbypriyme.util.TimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Opens the plugin's menus and handles their clicks. Each viewer has at most one session; a click
 * runs the handler of its slot. Items move only in the sort menu, among the kit slots, and in the
 * editor, between the kit slots and the admin's own inventory.
 */
public final class MenuService implements Listener {
    private static final int BACK_SLOT = 36;
    private static final int CLAIM_SLOT = 40;
    private static final int SORT_SLOT = 44;
    /**
     * Shares slot 40 with CLAIM_SLOT: the claim button only goes in the preview and the reset
     * button only in the sort menu, so they never meet. Both menus use previewSize, which must
     * reach slot 44.
     */
    private static final int RESET_SLOT = 40;

    private final JavaPlugin plugin;
    private final KitService kits;
    private final ClaimService claims;
    private final CooldownService cooldowns;
    private final MessageService messages;
    /**
     * One session per viewer, replaced by show and removed only in onClose when the closing holder
     * is the stored one.
     */
    private final Map<UUID, MenuSession> sessions = new HashMap<>();
    /** The kit an admin picked up in the admin menu, to be moved by the next click. */
    private final Map<UUID, String> picked = new HashMap<>();
    /**
     * Null until config is called; every open method dereferences it.
     */
    private PluginConfig config;

    public MenuService(JavaPlugin plugin, KitService kits, ClaimService claims, CooldownService cooldowns, MessageService messages) {
        this.plugin = plugin;
        this.kits = kits;
        this.claims = claims;
        this.cooldowns = cooldowns;
        this.messages = messages;
    }

    public void config(PluginConfig config) { this.config = config; }

    public void openMain(Player player) {
        MenuSession session = create(player, MenuType.MAIN, null, config.guiTitle(), config.guiSize());
        for (KitDefinition kit : kits.all()) {
            int slot = place(session.inventory(), kit.slot(), icon(kit, lore(player, kit)));
            // Right click opens the preview. A successful claim closes the menu; a failed one
            // reopens the list so the icon lore shows the current cooldown or locked state.
            if (slot >= 0) session.actions().put(slot, event -> {
                if (event.isRightClick()) openPreview(player, kit.id());
                else if (claims.claim(player, kit.id(), false)) player.closeInventory();
                else openMain(player);
            });
        }
        if (config.fillerEnabled()) {
            List<Integer> slots = config.fillerSlots();
            // An empty slot list is filled with every index from 0 to guiSize minus 1, so the
            // filler covers all free slots.
            if (slots.isEmpty()) for (int slot = 0; slot < config.guiSize(); slot++) slots.add(slot);
            // Indexes outside the menu are skipped and occupied slots are kept, so filler never
            // covers a kit icon.
            for (int slot : slots) if (slot >= 0 && slot < config.guiSize() && session.inventory().getItem(slot) == null) session.inventory().setItem(slot, filler());
        }
        show(player, session);
    }

    public void openPreview(Player player, String kitId) {
        KitDefinition kit = kits.find(kitId).orElse(null);
        if (kit == null) { messages.send(player, "unknown_kit", Map.of("kit", kitId)); return; }
        MenuSession session = create(player, MenuType.PREVIEW, kit.id(), config.previewTitle().replace("{kit}", kit.id()), config.previewSize());
        // The map's slot-to-item pairs are copied straight into the menu; the buttons placed after
        // it overwrite any item at 36, 40 or 44.
        kits.decodeItemLayout(kit, player).forEach(session.inventory()::setItem);
        button(session, BACK_SLOT, Material.ARROW, "<gray>Back", event -> openMain(player));
        // Unlike the main list, a failed claim leaves the preview open.
        button(session, CLAIM_SLOT, Material.EMERALD, "<green>Claim", event -> { if (claims.claim(player, kit.id(), false)) player.closeInventory(); });
        button(session, SORT_SLOT, Material.HOPPER, "<yellow>Sort your layout", event -> openSort(player, kit));
        show(player, session);
    }

    private void openSort(Player player, KitDefinition kit) {
        MenuSession session = create(player, MenuType.SORT, kit.id(), "<dark_gray>Sort: <aqua>" + kit.id(), config.previewSize());
        kits.decodeItemLayout(kit, player).forEach(session.inventory()::setItem);
        button(session, RESET_SLOT, Material.BARRIER, "<red>Reset to the kit's layout", event -> {
            kits.clearPlayerSort(player, kit.id());
            // Only kit item slots are emptied, so the reset button stays; the layout is then
            // redrawn after the stored sort is cleared.
            for (int slot = 0; slot < session.inventory().getSize(); slot++) if (kits.isKitItemSlot(slot)) session.inventory().setItem(slot, null);
            kits.decodeItemLayout(kit, player).forEach(session.inventory()::setItem);
        });
        show(player, session);
    }

    public void openAdmin(Player player) {
        MenuSession session = create(player, MenuType.ADMIN, null, config.adminTitle(), config.adminSize());
        Map<Integer, String> kitSlots = new HashMap<>();
        for (KitDefinition kit : kits.all()) {
            int slot = place(session.inventory(), kit.slot(), icon(kit, List.of(
                    "<gray>Id: <white>" + kit.id(),
                    "<gray>Slot: <white>" + kit.slot(),
                    "<gray>Cooldown: <white>" + TimeFormatter.format(kit.cooldownSeconds(), config),
                    "<gray>Permission: <white>" + (kit.permission().isBlank() ? "none" : kit.permission()),
                    "<dark_gray>Click: move, shift click: edit, right click: delete")));
            if (slot >= 0) kitSlots.put(slot, kit.id());
        }
        // Every slot gets an action, empty ones included, so an empty slot can be the target of a
        // move.
        for (int slot = 0; slot < config.adminSize(); slot++) {
            int target = slot;
            String kitId = kitSlots.get(slot);
            session.actions().put(slot, event -> {
                adminSound(player);
                // The pick is removed on any click, so it lasts exactly one click. Clicking the
                // picked kit again drops it without moving.
                String moving = picked.remove(player.getUniqueId());
                // Example: a click on kit "a" picks it; a click on slot 12 then calls
                // moveKitToSlot("a", 12, guiSize). The bound is guiSize because the slot is the
                // kit's place in the main menu.
                if (moving != null && !moving.equals(kitId)) {
                    // Success reopens the admin menu to redraw the icons.
                    if (kits.moveKitToSlot(moving, target, config.guiSize())) openAdmin(player);
                    else messages.send(player, "invalid_number", Map.of());
                } else if (kitId != null && event.isShiftClick()) {
                    openEditor(player, kitId);
                } else if (kitId != null && event.isRightClick()) {
                    openDeleteConfirm(player, kitId);
                } else if (kitId != null && moving == null) {
                    picked.put(player.getUniqueId(), kitId);
                }
            });
        }
        show(player, session);
    }

    public void openEditor(Player player, String kitId) {
        KitDefinition kit = kits.find(kitId).orElse(null);
        if (kit == null) { messages.send(player, "unknown_kit", Map.of("kit", kitId)); return; }
        MenuSession session = create(player, MenuType.EDITOR, kit.id(), config.editorTitle().replace("{kit}", kit.id()), config.editorSize());
        // Uses the kit's own layout without a player's sort, so the editor edits the stored items.
        kits.decodeItemLayout(kit).forEach(session.inventory()::setItem);
        // Filler fills every slot that is not a kit item slot, and movable rejects those slots, so
        // only kit slots accept items.
        for (int slot = 0; slot < config.editorSize(); slot++) if (!kits.isKitItemSlot(slot)) session.inventory().setItem(slot, filler());
        show(player, session);
    }

    public void openDeleteConfirm(Player player, String kitId) {
        KitDefinition kit = kits.find(kitId).orElse(null);
        if (kit == null) { messages.send(player, "unknown_kit", Map.of("kit", kitId)); return; }
        // A fixed single row: confirm at 2, the kit's icon at 4, cancel at 6.
        MenuSession session = create(player, MenuType.CONFIRM_DELETE, kit.id(), "<dark_red>Delete kit <red>" + kit.id() + "</red>?", 9);
        session.inventory().setItem(4, icon(kit, List.of()));
        button(session, 2, Material.LIME_CONCRETE, "<green>Delete " + kit.id(), event -> { adminSound(player); deleteNow(player, kit.id()); });
        button(session, 6, Material.RED_CONCRETE, "<red>Cancel", event -> { adminSound(player); openAdmin(player); });
        show(player, session);
    }

    /** Deletes the kit, for the confirm button and /kit admin delete <id> confirm. */
    public void deleteNow(CommandSender sender, String id) {
        // Cooldowns and open views are cleared only when the kit was actually deleted.
        if (!kits.delete(id)) { messages.send(sender, "unknown_kit", Map.of("kit", id)); return; }
        // Cooldowns are dropped before the views close, and the message goes out last.
        cooldowns.removeKit(id); closeKitViews(id); messages.send(sender, "kit_deleted", Map.of("kit", id));
    }

    /** Closes every open menu of that kit, so none points at a deleted or renamed id. */
    public void closeKitViews(String kitId) {
        // closeInventory fires InventoryCloseEvent, so onClose removes each session and saves any
        // open sort or editor view before it goes.
        for (Player player : List.copyOf(plugin.getServer().getOnlinePlayers())) {
            MenuSession session = sessions.get(player.getUniqueId());
            // Main and admin sessions have a null kitId, so equals is false and they stay open.
            if (session != null && kitId.equals(session.holder().kitId())) player.closeInventory();
        }
    }

    public void closeAll() {
        for (Player player : List.copyOf(plugin.getServer().getOnlinePlayers())) if (sessions.containsKey(player.getUniqueId())) player.closeInventory();
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // Inventories without a MenuHolder are left untouched.
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) return;
        int size = event.getInventory().getSize();
        // In the sort menu only plain clicks move items, so none can leave for the player's inventory.
        boolean plain = event.getClick() == ClickType.LEFT || event.getClick() == ClickType.RIGHT;
        // Cancelling comes before the session check, so even a menu without a matching session
        // stays locked. Example: shift-clicking in the sort menu is not plain, so it is cancelled
        // even on a kit slot.
        if (!movable(holder.type(), event.getRawSlot(), size) || holder.type() == MenuType.SORT && !plain) event.setCancelled(true);
        MenuSession session = sessions.get(event.getWhoClicked().getUniqueId());
        // The identity check stops a stale menu from running the actions of a newer session.
        if (session == null || session.holder() != holder) return;
        Consumer<InventoryClickEvent> action = session.actions().get(event.getRawSlot());
        if (action != null) action.accept(event);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) return;
        // A drag is cancelled as a whole if any touched slot is not movable.
        if (!event.getRawSlots().stream().allMatch(slot -> movable(holder.type(), slot, event.getInventory().getSize()))) event.setCancelled(true);
    }

    /**
     * Closing the sort menu saves the player's layout, with an item left on the cursor put back in
     * a free kit slot; closing the editor saves the kit's items.
     */
    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder) || !(event.getPlayer() instanceof Player player)) return;
        MenuSession session = sessions.get(player.getUniqueId());
        // A close whose holder is not the stored one is ignored, so it neither removes the newer
        // session nor saves its contents.
        if (session == null || session.holder() != holder) return;
        sessions.remove(player.getUniqueId());
        picked.remove(player.getUniqueId());
        Inventory inventory = event.getInventory();
        if (holder.type() == MenuType.SORT) {
            ItemStack cursor = player.getItemOnCursor();
            // The loop stops at the first empty kit slot. If none is free, the item stays on the
            // cursor and is not saved in the layout.
            for (int slot = 0; slot < inventory.getSize() && cursor.getType() != Material.AIR; slot++) {
                if (kits.isKitItemSlot(slot) && inventory.getItem(slot) == null) { inventory.setItem(slot, cursor); player.setItemOnCursor(null); break; }
            }
            // The whole contents array is handed over, including the reset button at slot 40.
            kits.savePlayerSort(player, holder.kitId(), inventory.getContents());
        }
        // The message is sent only when replaceItems reports true.
        if (holder.type() == MenuType.EDITOR && kits.replaceItems(holder.kitId(), inventory.getContents())) {
            messages.send(player, "kit_updated", Map.of("kit", holder.kitId()));
        }
    }

    private MenuSession create(Player player, MenuType type, String kitId, String title, int size) {
        MenuHolder holder = new MenuHolder(type, kitId);
        // The holder is created first because createInventory takes it, and it receives the
        // inventory only afterwards.
        Inventory inventory = Bukkit.createInventory(holder, size, MiniMessage.miniMessage().deserialize(title));
        holder.inventory(inventory);
        // Each session gets a fresh action map, so actions never carry over between menus.
        return new MenuSession(player.getUniqueId(), holder, inventory, new HashMap<>());
    }

    /** Opening closes the viewer's previous menu first, so the new session is stored after. */
    private void show(Player player, MenuSession session) {
        player.openInventory(session.inventory());
        sessions.put(player.getUniqueId(), session);
    }

    /**
     * Puts the item at the wanted slot, or the first free one when that is -1, outside the menu or
     * taken. Returns the slot used, or -1 when the menu is full.
     */
    private int place(Inventory inventory, int wanted, ItemStack item) {
        // Example: in a 54-slot menu, a free wanted slot 3 gives 3, while -1, 60 or a taken slot
        // fall through to the scan.
        int slot = wanted >= 0 && wanted < inventory.getSize() && inventory.getItem(wanted) == null ? wanted : -1;
        // The scan ends at the first empty slot, because slot is no longer negative.
        for (int free = 0; slot < 0 && free < inventory.getSize(); free++) if (inventory.getItem(free) == null) slot = free;
        if (slot >= 0) inventory.setItem(slot, item);
        return slot;
    }

    private void button(MenuSession session, int slot, Material material, String name, Consumer<InventoryClickEvent> action) {
        session.inventory().setItem(slot, item(material, name));
        session.actions().put(slot, action);
    }

    private ItemStack icon(KitDefinition kit, List<String> lore) {
        ItemStack icon = kits.buildIcon(kit);
        ItemMeta meta = icon.getItemMeta();
        meta.displayName(text(kit.displayName()));
        meta.lore(lore.stream().map(this::text).toList());
        // Glow only switches the glint on; with glow off, the icon keeps whatever buildIcon set.
        if (kit.glow()) meta.setEnchantmentGlintOverride(true);
        icon.setItemMeta(meta);
        return icon;
    }

    private ItemStack item(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(text(name));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack filler() { return item(config.fillerMaterial(), config.fillerName()); }

    /**
     * gui.lore_template line by line: {description} gives one line per description line, {rarity}
     * the filled and empty stars, {cooldown} the kit's cooldown and {action} the player's state.
     */
    private List<String> lore(Player player, KitDefinition kit) {
        // Example: 3 stars give three filled and two empty symbols. The count must stay between 0
        // and 5, since repeat throws on a negative count.
        String rarity = config.starFilled().repeat(kit.rarityStars()) + config.starEmpty().repeat(5 - kit.rarityStars());
        String action = action(player, kit), cooldown = TimeFormatter.format(kit.cooldownSeconds(), config);
        List<String> lines = new ArrayList<>();
        for (String line : config.loreTemplate()) {
            // A description line is repeated once per description entry, so an empty description
            // drops that line. Its other placeholders are not filled in.
            if (line.contains("{description}")) { kit.description().forEach(description -> lines.add(line.replace("{description}", description))); continue; }
            lines.add(line.replace("{rarity}", rarity).replace("{cooldown}", cooldown).replace("{action}", action));
        }
        return lines;
    }

    /** The kit's own text for the state when it has one, else the gui.actions default. */
    private String action(Player player, KitDefinition kit) {
        // The permission check comes first, so a locked kit never shows its cooldown.
        if (!claims.hasClaimPermission(player, kit)) return kit.actionLocked().isEmpty() ? config.actionLocked() : kit.actionLocked();
        long remaining = claims.remainingSeconds(player, kit);
        // The kit's own cooldown text still gets {remaining} filled in with the formatted time.
        if (remaining > 0) return (kit.actionCooldown().isEmpty() ? config.actionCooldown() : kit.actionCooldown()).replace("{remaining}", TimeFormatter.format(remaining, config));
        return kit.actionAvailable().isEmpty() ? config.actionAvailable() : kit.actionAvailable();
    }

    /** Item names show upright unless the text asks for italics. */
    private Component text(String miniMessage) {
        // decorationIfAbsent only sets italic off where the text leaves it unset, so an explicit
        // italic tag still wins.
        return MiniMessage.miniMessage().deserialize(miniMessage).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }

    private void adminSound(Player player) {
        if (config.soundsEnabled()) SoundUtil.play(player, config.soundAdmin(), config.soundVolume(), config.soundPitch());
    }

    /** Sort: the menu's kit slots only. Editor: its kit slots and the admin's own inventory. */
    private boolean movable(MenuType type, int rawSlot, int size) {
        // Sort lets items move only within the menu's kit slots; raw slots at or past size belong
        // to the player's own inventory and stay locked.
        if (type == MenuType.SORT) return rawSlot < size && kits.isKitItemSlot(rawSlot);
        // Every other menu type returns false, so all its slots and the player's inventory stay
        // locked.
        return type == MenuType.EDITOR && (rawSlot >= size || kits.isKitItemSlot(rawSlot));
    }
}
