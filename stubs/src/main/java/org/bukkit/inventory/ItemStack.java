// Stand-in for Paper's org.bukkit.inventory.ItemStack: type, amount and meta, with Paper's byte form.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandInItemMeta;

public class ItemStack implements Cloneable, Serializable {
    private Material type;
    private int amount;
    private StandInItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /** A copy, as in Bukkit: changes reach the item through setItemMeta. */
    public ItemMeta getItemMeta() { return meta == null ? new StandInItemMeta() : meta.copy(); }
    public StandInItemMeta meta() { return meta; }

    /**
     * This always returns true, while Paper returns false when the meta does not suit the item's
     * type.
     */
    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta == null ? null : ((StandInItemMeta) meta).copy();
        return true;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.copy();
        return copy;
    }

    /** The same item always gives the same bytes. */
    public byte[] serializeAsBytes() {
        // Paper's bytes are NBT; this layout of type name, amount and meta is the stub's own, so
        // the two forms do not read each other.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(meta != null);
            if (meta != null) meta.write(out);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return bytes.toByteArray();
    }

    public static ItemStack deserializeBytes(byte[] bytes) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            ItemStack item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) item.meta = StandInItemMeta.read(in);
            return item;
        } catch (IOException exception) {
            throw new IllegalArgumentException("Not an item", exception);
        }
    }

    /** An object stream writes the item in its byte form. */
    private Object writeReplace() { return new SerializedItem(serializeAsBytes()); }

    private record SerializedItem(byte[] bytes) implements Serializable {
        private Object readResolve() { return deserializeBytes(bytes); }
    }
}
