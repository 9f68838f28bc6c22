// Stand-in for the server's inventories: items per slot, each stored as a copy, empty slots as null.
package standin;

import java.util.Arrays;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike Bukkit's PlayerInventory, which gives only its 36 storage slots, getStorageContents here
 * gives every slot, even where a subclass narrows storageSize for firstEmpty.
 */
public class StandInInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final Component title;

    public StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public Component title() { return title; }
    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    @Override public ItemStack[] getContents() { return Arrays.copyOf(items, items.length); }
    @Override public ItemStack[] getStorageContents() { return getContents(); }
    @Override public void clear() { Arrays.fill(items, null); }
    @Override public InventoryHolder getHolder() { return holder; }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR || item.getAmount() <= 0 ? null : item.clone();
    }

    /** The first empty slot of those a shift click fills, or -1. */
    public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) if (items[slot] == null) return slot;
        return -1;
    }

    protected int storageSize() { return items.length; }
}
