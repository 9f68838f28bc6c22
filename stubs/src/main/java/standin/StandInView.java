// Stand-in for an open view: a menu above the player's own inventory, with the click a real client makes.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public record StandInView(StandInInventory top, StandInPlayerInventory bottom, StandInPlayer player) implements InventoryView {
    @Override public Inventory getTopInventory() { return top; }
    @Override public HumanEntity getPlayer() { return player; }

    /**
     * What an uncancelled click does: raw slots past the menu are the player's storage slots 0-35;
     * a plain click swaps cursor and slot, a shift click moves the item to the other inventory.
     */
    public void click(int rawSlot, ClickType click) {
        boolean inTop = rawSlot < top.getSize();
        StandInInventory inventory = inTop ? top : bottom;
        int slot = inTop ? rawSlot : rawSlot - top.getSize();
        if (slot < 0 || slot >= (inTop ? top.getSize() : 36)) return;
        ItemStack item = inventory.getItem(slot);
        if (!click.isShiftClick()) {
            inventory.setItem(slot, player.getItemOnCursor());
            player.setItemOnCursor(item);
            return;
        }
        StandInInventory other = inTop ? bottom : top;
        int free = other.firstEmpty();
        if (item == null || free < 0) return;
        other.setItem(free, item);
        inventory.setItem(slot, null);
    }
}
