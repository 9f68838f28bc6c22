/*
 * Claims a kit for a player by running checks in a fixed order: the kit exists, permission,
 * cooldown, a non-empty layout, an optional inventory wipe, and then space. Only after all of
 * these pass are the items given and the cooldown started. Each failed check sends a chat message,
 * an action-bar message and a sound, then returns false. The bypass permission or the adminBypass
 * flag skips both the permission and cooldown checks, while the no-cooldown permission skips only
 * the cooldown. config must be supplied through config() before claim runs, because claim reads it
 * directly.
 */
package com.jalsarel.kitsbypriyme.kit;

import com.jalsarel.kitsbypriyme.KitsByJalsarelPlugin;
import com.jalsarel.kitsbypriyme.config.MessageService;
import com.jalsarel.kitsbypriyme.config.PluginConfig;
import com.jalsarel.kitsbypriyme.model.KitDefinition;
import com.jalsarel.kitsbypriyme.util.InventorySpace;
import com.jalsarel.kitsbypriyme.util.SoundUtil;
import com.jalsarel.kitsbypriyme.util.TimeFormatter;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class ClaimService {
    private static final String BYPASS_PERMISSION = "kits.bypass";
    private static final String NO_COOLDOWN_PERMISSION = "kits.no.cooldown";

    private final KitService kits;
    private final CooldownService cooldowns;
    private final MessageService messages;
    /**
     * Not final; it is replaced through config() after construction.
     */
    private PluginConfig config;

    public ClaimService(KitService kits, CooldownService cooldowns, MessageService messages) {
        this.kits = kits;
        this.cooldowns = cooldowns;
        this.messages = messages;
    }

    public void config(PluginConfig config) { this.config = config; }

    public boolean claim(Player player, String kitId, boolean adminBypass) {
        KitDefinition kit = kits.find(kitId).orElse(null);
        if (kit == null) {
            messages.send(player, "unknown_kit", Map.of("kit", kitId));
            return false;
        }

        boolean bypass = adminBypass || canBypass(player);
        if (!bypass && !hasClaimPermission(player, kit)) {
            feedback(player, "kit_locked", Map.of("permission", kit.permission()), config.soundLocked());
            return false;
        }

        // The cooldown lookup is skipped entirely for bypassing or no-cooldown players, so
        // remaining is 0 for them.
        long remaining = bypass || player.hasPermission(NO_COOLDOWN_PERMISSION)
                ? 0L
                : cooldowns.remainingSeconds(player.getUniqueId(), kit.id());
        if (remaining > 0L) {
            String formatted = TimeFormatter.format(remaining, config);
            feedback(player, "kit_cooldown", Map.of("remaining", formatted), config.soundCooldown());
            return false;
        }

        Map<Integer, ItemStack> layout = kits.decodeItemLayout(kit, player);
        if (layout.isEmpty()) {
            feedback(player, "kit_empty", Map.of("kit", kit.id()), config.soundEmpty());
            return false;
        }

        // The wipe happens before the space check, so that check sees the emptied inventory;
        // cleared items are not put back if the check then fails.
        if (config.clearInventoryBeforeClaim()) {
            player.getInventory().clear();
            player.getInventory().setArmorContents(new ItemStack[4]);
            player.getInventory().setItemInOffHand(null);
            player.setItemOnCursor(null);
        }

        if (!InventorySpace.canFit(player.getInventory(), layout)) {
            feedback(player, "kit_no_space", Map.of("kit", kit.id()), config.soundNoSpace());
            return false;
        }

        kits.giveItems(player, layout);
        // Uses the same exemption rule as the cooldown check above, so exempt players never
        // accumulate a cooldown.
        if (!bypass && !player.hasPermission(NO_COOLDOWN_PERMISSION)) {
            cooldowns.start(player.getUniqueId(), kit.id(), kits.cooldownDuration(kit));
        }
        feedback(player, "kit_claimed", Map.of("kit", kit.id()), config.soundClaim());
        // Resyncs the player's inventory with the client two ticks after the items are given.
        JavaPlugin.getPlugin(KitsByJalsarelPlugin.class).getServer().getScheduler()
                .runTaskLater(JavaPlugin.getPlugin(KitsByJalsarelPlugin.class), player::updateInventory, 2L);
        return true;
    }

    /**
     * Passes when the player can bypass, when the kit has no permission (null, blank, or "none" in
     * any case), or when the player holds the permission.
     */
    public boolean hasClaimPermission(Player player, KitDefinition kit) {
        String permission = kit.permission();
        return canBypass(player)
                || permission == null || permission.isBlank()
                || permission.equalsIgnoreCase("none")
                || player.hasPermission(permission);
    }

    /**
     * Applies the same zero rule as claim, so a displayed countdown matches what a claim attempt
     * would report.
     */
    public long remainingSeconds(Player player, KitDefinition kit) {
        if (canBypass(player) || player.hasPermission(NO_COOLDOWN_PERMISSION)) return 0L;
        return cooldowns.remainingSeconds(player.getUniqueId(), kit.id());
    }

    private boolean canBypass(Player player) {
        return player.hasPermission(BYPASS_PERMISSION);
    }

    /**
     * Sends one message key both to chat and to the action bar, then plays the sound.
     */
    private void feedback(Player player, String key, Map<String, String> placeholders, String soundName) {
        messages.send(player, key, placeholders);
        player.sendActionBar(messages.message(key, placeholders));
        playSound(player, soundName);
    }

    private void playSound(Player player, String soundName) {
        // Returns silently when no config is set, sounds are off, or the sound name is blank.
        if (config == null || !config.soundsEnabled() || soundName == null || soundName.isBlank()) return;
        SoundUtil.play(player, soundName, config.soundVolume(), config.soundPitch());
    }
}
