// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: 36 storage slots, armour and off hand.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** Feet to head, as in Bukkit. */
    ItemStack[] getArmorContents();
    void setArmorContents(ItemStack[] items);
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    ItemStack getHelmet();
    void setHelmet(ItemStack item);
    ItemStack getChestplate();
    void setChestplate(ItemStack item);
    ItemStack getLeggings();
    void setLeggings(ItemStack item);
    ItemStack getBoots();
    void setBoots(ItemStack item);
}
