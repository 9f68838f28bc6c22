// Stand-in for a player's inventory: slots 0-35 storage (0 in the hand), 36 feet, 37 legs, 38 chest, 39 head, 40 off hand.
package standin;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    public StandInPlayerInventory(StandInPlayer player) { super(player, 41, null); }

    @Override protected int storageSize() { return 36; }
    @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), 36); }
    @Override public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }

    @Override
    public void setArmorContents(ItemStack[] items) {
        for (int i = 0; i < 4; i++) setItem(36 + i, i < items.length ? items[i] : null);
    }

    /**
     * The main hand is always slot 0 in this stub, unlike Bukkit, where it is whichever hotbar
     * slot 0 to 8 the player has selected.
     */
    @Override public ItemStack getItemInMainHand() { return orAir(getItem(0)); }
    @Override public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    @Override public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public void setHelmet(ItemStack item) { setItem(39, item); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public void setChestplate(ItemStack item) { setItem(38, item); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public void setLeggings(ItemStack item) { setItem(37, item); }
    @Override public ItemStack getBoots() { return getItem(36); }
    @Override public void setBoots(ItemStack item) { setItem(36, item); }

    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }
}
