/*
 * Handles /kit and its tab completion, turning arguments into menu openings, kit claims and admin
 * edits carried out by the kit, cooldown and menu services. The first argument is matched against
 * reload, preview, edit and admin; any other first argument is taken as a kit id and claimed,
 * passing whether the player holds kits.admin. Admin subcommands check argument counts, normalise
 * ids through KitDefinition.normalizeId, test existence, then call KitService and report the
 * outcome as a MessageService key. Every branch returns true, so Bukkit never prints the
 * plugin.yml usage text; errors are sent as messages instead. Actions needing a player go through
 * player(), which answers other senders with only_players.
 */
package com.jalsarel.kitsbypriyme.command;

import com.jalsarel.kitsbypriyme.config.MessageService;
import com.jalsarel.kitsbypriyme.gui.MenuService;
import com.jalsarel.kitsbypriyme.kit.ClaimService;
import com.jalsarel.kitsbypriyme.kit.CooldownService;
import com.jalsarel.kitsbypriyme.kit.KitService;
import com.jalsarel.kitsbypriyme.model.KitDefinition;
import com.jalsarel.kitsbypriyme.util.ConfigUtil;
import com.jalsarel.kitsbypriyme.util.CooldownParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class KitCommand implements CommandExecutor, TabCompleter {
    private final KitService kits;
    private final ClaimService claims;
    private final CooldownService cooldowns;
    private final MenuService menus;
    private final MessageService messages;
    /**
     * The plugin's reloadAll, run by /kit reload.
     */
    private final Runnable reload;

    public KitCommand(KitService kits, ClaimService claims, CooldownService cooldowns, MenuService menus,
                      MessageService messages, Runnable reload) {
        this.kits = kits;
        this.claims = claims;
        this.cooldowns = cooldowns;
        this.menus = menus;
        this.messages = messages;
        this.reload = reload;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                             @NotNull String[] args) {
        // With no arguments a player gets the main menu and any other sender gets only_players.
        if (args.length == 0) return player(sender, player -> menus.openMain(player));
        // Locale.ROOT keeps the match the same on every server locale, so "RELOAD" still selects
        // reload.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("reload")) {
            if (!sender.hasPermission("kits.reload")) { messages.send(sender, "no_permission", Map.of()); return true; }
            reload.run(); messages.send(sender, "reload", Map.of()); return true;
        }
        if (sub.equals("preview")) {
            // A missing kit name is reported as unknown_kit with an empty kit placeholder.
            if (args.length < 2) { messages.send(sender, "unknown_kit", Map.of("kit", "")); return true; }
            return player(sender, player -> menus.openPreview(player, args[1]));
        }
        if (sub.equals("edit")) {
            if (!sender.hasPermission("kits.admin")) { messages.send(sender, "no_permission", Map.of()); return true; }
            if (args.length < 2) { messages.send(sender, "unknown_kit", Map.of("kit", "")); return true; }
            return player(sender, player -> menus.openEditor(player, args[1]));
        }
        if (sub.equals("admin")) return admin(sender, args);
        // Subcommand words are matched first, so only other first arguments reach this claim, e.g.
        // "/kit starter" claims "starter".
        return player(sender, player -> claims.claim(player, args[0], player.hasPermission("kits.admin")));
    }

    /**
     * kits.admin is checked once here for every admin subcommand; a bare "/kit admin" opens the
     * admin menu, and each action accepts the aliases listed.
     */
    private boolean admin(CommandSender sender, String[] args) {
        if (!sender.hasPermission("kits.admin")) { messages.send(sender, "no_permission", Map.of()); return true; }
        if (args.length == 1) return player(sender, menus::openAdmin);
        return switch (args[1].toLowerCase(Locale.ROOT)) {
            case "create" -> adminCreate(sender, args);
            case "delete", "remove" -> adminDelete(sender, args);
            case "rename" -> adminRename(sender, args);
            case "clone", "copy" -> adminClone(sender, args);
            case "cooldown", "setcooldown" -> adminCooldown(sender, args);
            // Rarity and slot share adminNumber; the KitService setters fit NumberSetter as method
            // references.
            case "rarity", "setrarity" -> adminNumber(sender, args, "rarity", kits::setRarity);
            case "slot", "setslot" -> adminNumber(sender, args, "slot", kits::setSlot);
            case "permission", "setpermission" -> adminSetPermission(sender, args);
            case "icon", "seticon" -> adminSetIcon(sender, args);
            case "glow" -> adminGlow(sender, args);
            case "action", "setaction" -> adminAction(sender, args);
            case "edit" -> adminEdit(sender, args);
            default -> { messages.send(sender, "usage_admin", Map.of()); yield true; }
        };
    }

    /**
     * Needs "admin create <id> <cooldown> <rarity>", i.e. five arguments, e.g. "/kit admin create
     * starter 1h 3"; the kit is built from the player's inventory, so consoles are refused.
     */
    private boolean adminCreate(CommandSender sender, String[] args) {
        if (args.length < 5) { messages.send(sender, "usage_create", Map.of()); return true; }
        return player(sender, player -> {
            String id = KitDefinition.normalizeId(args[2]);
            if (!ConfigUtil.isKitId(id)) { messages.send(player, "invalid_name", Map.of()); return; }
            if (kits.exists(id)) { messages.send(player, "already_exists", Map.of("kit", id)); return; }
            // An unparsable cooldown or rarity both give invalid_number, after the id was already
            // checked for validity and uniqueness.
            OptionalInt seconds = CooldownParser.parseSeconds(args[3]); Integer rarity = integer(args[4]);
            if (seconds.isEmpty() || rarity == null) { messages.send(player, "invalid_number", Map.of()); return; }
            KitDefinition created = kits.createFromInventory(player, id, seconds.getAsInt(), rarity);
            messages.send(player, "kit_created", Map.of("kit", created.id()));
        });
    }

    private boolean adminDelete(CommandSender sender, String[] args) {
        if (args.length < 3) { messages.send(sender, "unknown_kit", Map.of("kit", "")); return true; }
        String id = KitDefinition.normalizeId(args[2]);
        if (!kits.exists(id)) { messages.send(sender, "unknown_kit", Map.of("kit", id)); return true; }
        // A player without a trailing "confirm" (any case) gets the confirmation menu; a console,
        // or a player who typed confirm, deletes at once.
        if (sender instanceof Player player && (args.length < 4 || !args[3].equalsIgnoreCase("confirm"))) {
            menus.openDeleteConfirm(player, id); return true;
        }
        menus.deleteNow(sender, id); return true;
    }

    /**
     * Checks run in order: new id valid, old id existing, new id free; the first failure stops the
     * rename.
     */
    private boolean adminRename(CommandSender sender, String[] args) {
        if (args.length < 4) { messages.send(sender, "usage_rename", Map.of()); return true; }
        String oldId = KitDefinition.normalizeId(args[2]), newId = KitDefinition.normalizeId(args[3]);
        if (!ConfigUtil.isKitId(newId)) { messages.send(sender, "invalid_name", Map.of()); return true; }
        if (!kits.exists(oldId)) { messages.send(sender, "unknown_kit", Map.of("kit", oldId)); return true; }
        if (kits.exists(newId)) { messages.send(sender, "already_exists", Map.of("kit", newId)); return true; }
        // Definitions, stored cooldowns and open menus are all moved or closed so timers follow
        // the renamed kit and no menu keeps the old id.
        kits.rename(oldId, newId); cooldowns.renameKit(oldId, newId); menus.closeKitViews(oldId);
        messages.send(sender, "kit_renamed", Map.of("old", oldId, "kit", newId)); return true;
    }

    private boolean adminClone(CommandSender sender, String[] args) {
        if (args.length < 4) { messages.send(sender, "usage_clone", Map.of()); return true; }
        String sourceId = KitDefinition.normalizeId(args[2]), targetId = KitDefinition.normalizeId(args[3]);
        if (!ConfigUtil.isKitId(targetId)) { messages.send(sender, "invalid_name", Map.of()); return true; }
        if (!kits.exists(sourceId)) { messages.send(sender, "unknown_kit", Map.of("kit", sourceId)); return true; }
        if (kits.exists(targetId)) { messages.send(sender, "already_exists", Map.of("kit", targetId)); return true; }
        // Only the kit definition is copied; no cooldown call is made, so the clone starts with no
        // timers.
        kits.cloneKit(sourceId, targetId);
        messages.send(sender, "kit_cloned", Map.of("old", sourceId, "kit", targetId)); return true;
    }

    private boolean adminCooldown(CommandSender sender, String[] args) {
        if (args.length < 4) { messages.send(sender, "usage_cooldown", Map.of()); return true; } String id = KitDefinition.normalizeId(args[2]);
        OptionalInt seconds = CooldownParser.parseSeconds(args[3]);
        // An unparsable duration repeats the usage text rather than invalid_number.
        if (seconds.isEmpty()) { messages.send(sender, "usage_cooldown", Map.of()); return true; }
        if (!kits.setCooldown(id, seconds.getAsInt())) { messages.send(sender, "unknown_kit", Map.of("kit", id)); return true; }
        messages.send(sender, "kit_updated", Map.of("kit", id, "field", "cooldown")); return true;
    }

    /**
     * The label becomes the field placeholder in kit_updated, e.g. "rarity" or "slot".
     */
    private boolean adminNumber(CommandSender sender, String[] args, String label, NumberSetter setter) {
        // integer() gives null for non-numeric text and for values outside the int range, both
        // reported as invalid_number.
        if (args.length < 4) { messages.send(sender, "invalid_number", Map.of()); return true; } String id = KitDefinition.normalizeId(args[2]); Integer value = integer(args[3]);
        if (value == null) { messages.send(sender, "invalid_number", Map.of()); return true; }
        // A false return for an existing kit means the value was refused, such as a slot outside the menu.
        if (!setter.set(id, value)) { messages.send(sender, kits.exists(id) ? "invalid_number" : "unknown_kit", Map.of("kit", id)); return true; }
        messages.send(sender, "kit_updated", Map.of("kit", id, "field", label)); return true;
    }

    private boolean adminSetPermission(CommandSender sender, String[] args) {
        // Only args[3] is used as the permission, passed as typed; further words are ignored.
        if (args.length < 4) { messages.send(sender, "usage_permission", Map.of()); return true; } String id = KitDefinition.normalizeId(args[2]);
        if (!kits.setPermission(id, args[3])) { messages.send(sender, "unknown_kit", Map.of("kit", id)); return true; }
        messages.send(sender, "kit_updated", Map.of("kit", id)); return true;
    }

    private boolean adminSetIcon(CommandSender sender, String[] args) {
        if (args.length < 3) { messages.send(sender, "unknown_kit", Map.of("kit", "")); return true; }
        return player(sender, player -> {
            String id = KitDefinition.normalizeId(args[2]); ItemStack item = player.getInventory().getItemInMainHand();
            // An empty main hand is reported with the same unknown_kit message as a missing kit.
            if (item.getType() == Material.AIR || !kits.setIcon(id, item)) messages.send(player, "unknown_kit", Map.of("kit", id));
            else messages.send(player, "kit_updated", Map.of("kit", id));
        });
    }

    private boolean adminGlow(CommandSender sender, String[] args) {
        if (args.length < 4) { messages.send(sender, "usage_glow", Map.of()); return true; } String id = KitDefinition.normalizeId(args[2]);
        // Only true, false, on and off are accepted, in any case; true and on switch glow on.
        String value = args[3].toLowerCase(Locale.ROOT); if (!value.equals("true") && !value.equals("false") && !value.equals("on") && !value.equals("off")) { messages.send(sender, "usage_glow", Map.of()); return true; }
        boolean glow = value.equals("true") || value.equals("on");
        if (!kits.setGlow(id, glow)) { messages.send(sender, "unknown_kit", Map.of("kit", id)); return true; }
        messages.send(sender, "kit_updated", Map.of("kit", id)); return true;
    }

    private boolean adminAction(CommandSender sender, String[] args) {
        // args[3] is the state and every word after it is joined with single spaces: "/kit admin
        // action starter locked Need VIP" gives state "locked" and text "Need VIP".
        if (args.length < 5) { messages.send(sender, "usage_action", Map.of()); return true; } String id = KitDefinition.normalizeId(args[2]), state = args[3].toLowerCase(Locale.ROOT);
        String text = String.join(" ", List.of(args).subList(4, args.length));
        // A false result for an existing kit is reported as usage_action, otherwise as
        // unknown_kit.
        if (!kits.setAction(id, state, text)) { messages.send(sender, kits.exists(id) ? "usage_action" : "unknown_kit", Map.of("kit", id)); return true; }
        messages.send(sender, "kit_updated", Map.of("kit", id)); return true;
    }

    private boolean adminEdit(CommandSender sender, String[] args) {
        if (args.length < 3) { messages.send(sender, "unknown_kit", Map.of("kit", "")); return true; }
        // Same as "/kit edit" but reached through admin, where the permission was already checked.
        return player(sender, player -> menus.openEditor(player, args[2]));
    }

    /**
     * Always returns true so onCommand can return its result directly.
     */
    private boolean player(CommandSender sender, PlayerAction action) {
        if (sender instanceof Player player) { action.run(player); return true; }
        messages.send(sender, "only_players", Map.of()); return true;
    }

    private Integer integer(String input) { try { return Integer.parseInt(input); } catch (NumberFormatException exception) { return null; } }

    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                                                @NotNull String[] args) {
        List<String> options = new ArrayList<>();
        // Kit ids are offered at the first position because a bare id claims that kit; reload is
        // listed without a permission check, admin and edit only for kits.admin.
        if (args.length == 1) { options.add("preview"); options.add("reload"); if (sender.hasPermission("kits.admin")) { options.add("admin"); options.add("edit"); } kitIds(options); return filter(options, args[0]); }
        if (args.length == 2 && (args[0].equalsIgnoreCase("preview") || args[0].equalsIgnoreCase("edit"))) { kitIds(options); return filter(options, args[1]); }
        if (args[0].equalsIgnoreCase("admin") && sender.hasPermission("kits.admin")) {
            // Only primary names are suggested, though the aliases still work when typed.
            if (args.length == 2) return filter(List.of("create", "delete", "rename", "clone", "cooldown", "rarity", "permission", "slot", "icon", "glow", "action", "edit"), args[1]);
            // Every admin subcommand except create takes an existing kit id third; create needs a
            // new one, so nothing is suggested.
            if (args.length == 3 && !args[1].equalsIgnoreCase("create")) { kitIds(options); return filter(options, args[2]); }
            if (args.length == 4 && args[1].equalsIgnoreCase("glow")) return filter(List.of("on", "off"), args[3]);
            if (args.length == 4 && (args[1].equalsIgnoreCase("action") || args[1].equalsIgnoreCase("setaction"))) return filter(List.of("available", "cooldown", "locked"), args[3]);
            if (args.length == 4 && (args[1].equalsIgnoreCase("delete") || args[1].equalsIgnoreCase("remove"))) return filter(List.of("confirm"), args[3]);
            // Sample durations are shown for both the cooldown and create subcommands.
            if (args.length == 4 && (args[1].equalsIgnoreCase("cooldown") || args[1].equalsIgnoreCase("setcooldown"))) return filter(List.of("60s", "15min", "1h", "1d"), args[3]);
            if (args.length == 4 && args[1].equalsIgnoreCase("create")) return filter(List.of("60s", "15min", "1h", "1d"), args[3]);
        }
        // An empty list rather than null stops Bukkit from falling back to suggesting online
        // player names.
        return List.of();
    }

    /**
     * Appends the id of every loaded kit to the given list.
     */
    private void kitIds(List<String> options) { kits.all().stream().map(KitDefinition::id).forEach(options::add); }
    /**
     * Keeps options starting with the typed prefix, ignoring case, and sorts them: prefix "c" at
     * the admin position gives clone, cooldown, create.
     */
    private List<String> filter(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        return options.stream().filter(option -> option.toLowerCase(Locale.ROOT).startsWith(lower)).sorted().toList();
    }
    /**
     * Lets player() run a lambda only once the sender is known to be a Player.
     */
    @FunctionalInterface private interface PlayerAction { void run(Player player); }
    /**
     * A setter returning false makes adminNumber report invalid_number or unknown_kit.
     */
    @FunctionalInterface private interface NumberSetter { boolean set(String id, int value); }
}
