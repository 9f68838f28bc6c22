// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent: a click on a raw slot of the open view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.InventoryView;

/**
 * Unlike Paper, there is no Result, slot type or action here, and cancelling only sets a flag.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {
    private final int rawSlot;
    private final ClickType click;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int rawSlot, ClickType click) {
        super(view);
        this.rawSlot = rawSlot;
        this.click = click;
    }

    public HumanEntity getWhoClicked() { return view.getPlayer(); }
    public int getRawSlot() { return rawSlot; }
    public ClickType getClick() { return click; }
    public boolean isRightClick() { return click.isRightClick(); }
    public boolean isShiftClick() { return click.isShiftClick(); }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
