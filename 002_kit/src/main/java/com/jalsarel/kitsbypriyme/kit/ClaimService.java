package com.jalsarel.kitsbypriyme.kit;

import com.jalsarel.kitsbypriyme.config.MessageService;
import com.jalsarel.kitsbypriyme.config.PluginConfig;
import com.jalsarel.kitsbypriyme.model.KitDefinition;
import com.jalsarel.kitsbypriyme.util.InventorySpace;
import com.jalsarel.kitsbypriyme.util.SoundUtil;
import com.jalsarel.kitsbypriyme.util.TimeFormatter;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class ClaimService {
    private static final String BYPASS_PERMISSION = "kits.bypass";
    private static final String NO_COOLDOWN_PERMISSION = "kits.no.cooldown";

    private final KitService kits;
    private final CooldownService cooldowns;
    private final MessageService messages;
    private PluginConfig config;

    public ClaimService(KitService kits, CooldownService cooldowns, MessageService messages) {
        this.kits = kits;
        this.cooldowns = cooldowns;
        this.messages = messages;
    }

    public void config(PluginConfig config) {
        this.config = config;
    }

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

        // Bypass and the no-cooldown permission skip the lookup entirely, so the cooldown check
        // below always passes for them.
        long remaining = bypass || player.hasPermission(NO_COOLDOWN_PERMISSION)
                ? 0
                : cooldowns.remainingSeconds(player.getUniqueId(), kit.id());
        if (remaining > 0) {
            String formatted = TimeFormatter.format(remaining, config);
            feedback(player, "kit_cooldown", Map.of("remaining", formatted), config.soundCooldown());
            return false;
        }

        // An empty layout is rejected before the space check, so an empty kit reports "kit_empty"
        // rather than a space problem.
        Map<Integer, ItemStack> layout = kits.decodeItemLayout(kit, player);
        if (layout.isEmpty()) {
            feedback(player, "kit_empty", Map.of("kit", kit.id()), config.soundEmpty());
            return false;
        }

        // All items are checked for space before any are given, so a failed claim hands out
        // nothing and starts no cooldown.
        if (!InventorySpace.canFit(player.getInventory(), layout)) {
            feedback(player, "kit_no_space", Map.of("kit", kit.id()), config.soundNoSpace());
            return false;
        }

        kits.giveItems(player, layout);
        // The cooldown starts only after a successful give. Players exempt from cooldowns never
        // get an entry at all.
        if (!bypass && !player.hasPermission(NO_COOLDOWN_PERMISSION)) {
            cooldowns.start(player.getUniqueId(), kit.id(), kits.cooldownDuration(kit));
        }
        feedback(player, "kit_claimed", Map.of("kit", kit.id()), config.soundClaim());
        return true;
    }

    public boolean hasClaimPermission(Player player, KitDefinition kit) {
        String permission = kit.permission();
        // A null or blank permission, or "none" in any letter case, makes the kit open to
        // everyone.
        return canBypass(player)
                || permission == null
                || permission.isBlank()
                || permission.equalsIgnoreCase("none")
                || player.hasPermission(permission);
    }

    public long remainingSeconds(Player player, KitDefinition kit) {
        if (canBypass(player) || player.hasPermission(NO_COOLDOWN_PERMISSION)) {
            return 0;
        }
        return cooldowns.remainingSeconds(player.getUniqueId(), kit.id());
    }

    private boolean canBypass(Player player) {
        return player.hasPermission(BYPASS_PERMISSION);
    }

    /**
     * Every result is shown twice, once in chat and once on the action bar, and then the sound
     * plays.
     */
    private void feedback(Player player, String key, Map<String, String> placeholders, String soundName) {
        messages.send(player, key, placeholders);
        player.sendActionBar(messages.message(key, placeholders));
        playSound(player, soundName);
    }

    private void playSound(Player player, String soundName) {
        // With no config set or sounds turned off, the message still goes out but no sound plays.
        if (config == null || !config.soundsEnabled() || soundName == null || soundName.isBlank()) {
            return;
        }
        SoundUtil.play(player, soundName, config.soundVolume(), config.soundPitch());
    }
}
