/*
 * Holds one kit's editable settings, starting from defaults derived from its normalized id and
 * changed through paired getter and setter methods. Setters clamp numbers and turn null strings or
 * lists into empty values, so the material, action strings, permission and lists never hold null.
 * List getters return unmodifiable copies, and copy() builds an instance whose lists can be
 * changed separately.
 */
package com.jalsarel.kitsbypriyme.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;

public final class KitDefinition {
    /**
     * Fixed at construction; copy() passes it to the constructor, so a copy describes the same kit
     * id.
     */
    private final String id;
    private String displayName;
    private Material displayMaterial;
    private String iconData;
    private boolean glow;
    private int slot;
    private List<String> description;
    private int rarityStars;
    private String actionAvailable;
    private String actionCooldown;
    private String actionLocked;
    private String permission;
    private int cooldownSeconds;
    private List<StoredItem> items;

    public KitDefinition(String id) {
        // Example: new KitDefinition(" Warrior ") gets id warrior, display name <aqua>warrior Kit
        // and permission kitsbypriyme.claim.warrior.
        this.id = normalizeId(id);
        this.displayName = "<aqua>" + this.id + " Kit";
        this.displayMaterial = Material.CHEST;
        this.glow = false;
        this.slot = -1;
        this.description = new ArrayList<>();
        this.rarityStars = 1;
        this.actionAvailable = "";
        this.actionCooldown = "";
        this.actionLocked = "";
        this.permission = "kitsbypriyme.claim." + this.id;
        this.cooldownSeconds = 0;
        this.items = new ArrayList<>();
    }

    public static String normalizeId(String id) {
        // Trims and lower-cases with Locale.ROOT, so " PvP " and "pvp" name the same kit; null
        // becomes the empty string.
        return id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
    }

    public KitDefinition copy() {
        KitDefinition copy = new KitDefinition(id);
        copy.displayName = displayName;
        copy.displayMaterial = displayMaterial;
        copy.iconData = iconData;
        copy.glow = glow;
        copy.slot = slot;
        // Lists are copied so edits to the copy's lists leave this instance alone; the StoredItem
        // elements themselves are shared.
        copy.description = new ArrayList<>(description);
        copy.rarityStars = rarityStars;
        copy.actionAvailable = actionAvailable;
        copy.actionCooldown = actionCooldown;
        copy.actionLocked = actionLocked;
        copy.permission = permission;
        copy.cooldownSeconds = cooldownSeconds;
        copy.items = new ArrayList<>(items);
        return copy;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public void displayName(String displayName) {
        this.displayName = displayName;
    }

    public Material displayMaterial() {
        return displayMaterial;
    }

    public void displayMaterial(Material displayMaterial) {
        // Null falls back to CHEST, the constructor's default, so the material is never null.
        this.displayMaterial = displayMaterial == null ? Material.CHEST : displayMaterial;
    }

    public String iconData() {
        return iconData;
    }

    public void iconData(String iconData) {
        this.iconData = iconData;
    }

    public boolean glow() {
        return glow;
    }

    public void glow(boolean glow) {
        this.glow = glow;
    }

    public int slot() {
        return slot;
    }

    public void slot(int slot) {
        this.slot = slot;
    }

    public List<String> description() {
        // Returns an unmodifiable copy; List.copyOf throws NullPointerException if a stored line
        // is null.
        return List.copyOf(description);
    }

    public void description(List<String> description) {
        // Copies the caller's list so later changes to it do not reach this kit.
        this.description = description == null ? new ArrayList<>() : new ArrayList<>(description);
    }

    public int rarityStars() {
        return rarityStars;
    }

    public void rarityStars(int rarityStars) {
        // Clamps to 0..5: 7 becomes 5 and -2 becomes 0.
        this.rarityStars = Math.max(0, Math.min(5, rarityStars));
    }

    public String actionAvailable() {
        return actionAvailable;
    }

    public void actionAvailable(String actionAvailable) {
        // Null and blank input both end up as the empty string after trim.
        this.actionAvailable = actionAvailable == null ? "" : actionAvailable.trim();
    }

    public String actionCooldown() {
        return actionCooldown;
    }

    public void actionCooldown(String actionCooldown) {
        this.actionCooldown = actionCooldown == null ? "" : actionCooldown.trim();
    }

    public String actionLocked() {
        return actionLocked;
    }

    public void actionLocked(String actionLocked) {
        this.actionLocked = actionLocked == null ? "" : actionLocked.trim();
    }

    public String permission() {
        return permission;
    }

    public void permission(String permission) {
        this.permission = permission == null ? "" : permission.trim();
    }

    public int cooldownSeconds() {
        return cooldownSeconds;
    }

    public void cooldownSeconds(int cooldownSeconds) {
        // Negative values become 0, the same as the constructor's default.
        this.cooldownSeconds = Math.max(0, cooldownSeconds);
    }

    public List<StoredItem> items() {
        return List.copyOf(items);
    }

    public void items(List<StoredItem> items) {
        this.items = items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    public boolean isEmpty() {
        // True when the kit has no items, regardless of its display settings.
        return items.isEmpty();
    }
}
