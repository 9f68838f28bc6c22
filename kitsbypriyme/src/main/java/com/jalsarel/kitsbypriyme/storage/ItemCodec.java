/*
 * Converts single item stacks to and from Base64 text. encode and decode use the server's binary
 * item format, while the legacy path unpacks a Base64, gzipped object stream and re-encodes the
 * item in the binary form. Every method returns an empty Optional for absent, blank or unreadable
 * input instead of throwing.
 */
package com.jalsarel.kitsbypriyme.storage;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;

/** Stores items as Base64-encoded Bukkit binary item bytes. */
public final class ItemCodec {

    public Optional<String> encode(ItemStack item) {
        // Air and stacks with a zero or negative amount count as nothing to store, so callers get
        // empty and skip them.
        if (item == null || item.getType() == Material.AIR || item.getAmount() <= 0) return Optional.empty();
        return Optional.of(Base64.getEncoder().encodeToString(item.serializeAsBytes()));
    }

    public Optional<ItemStack> decode(String data) {
        if (data == null || data.isBlank()) return Optional.empty();
        try {
            // Bad Base64 or unreadable bytes raise a runtime exception, which is caught below and
            // turned into an empty result.
            ItemStack item = ItemStack.deserializeBytes(Base64.getDecoder().decode(data));
            return item.getType() == Material.AIR || item.getAmount() <= 0 ? Optional.empty() : Optional.of(item);
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /** Converts a legacy gzipped BukkitObjectInputStream item to binary storage. */
    public Optional<String> convertLegacy(String legacyData) {
        return decodeLegacy(legacyData).flatMap(this::encode);
    }

    /** Reads a legacy gzipped BukkitObjectInputStream item. */
    public Optional<ItemStack> decodeLegacy(String legacyData) {
        if (legacyData == null || legacyData.isBlank()) return Optional.empty();
        try (
            var bytes = new ByteArrayInputStream(Base64.getDecoder().decode(legacyData));
            var gzip = new GZIPInputStream(bytes);
            var objects = new BukkitObjectInputStream(gzip)
        ) {
            // Only the first object in the stream is read, and anything that is not a usable item
            // stack yields empty.
            Object object = objects.readObject();
            return object instanceof ItemStack item && item.getType() != Material.AIR && item.getAmount() > 0
                ? Optional.of(item)
                : Optional.empty();
        } catch (Exception ignored) {
            return Optional.empty();
        }
    }
}
