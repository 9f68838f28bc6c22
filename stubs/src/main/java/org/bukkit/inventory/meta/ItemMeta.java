// Stand-in for Paper's org.bukkit.inventory.meta.ItemMeta: the display name, lore and glint that this plug-in sets.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

public interface ItemMeta {
    void displayName(Component name);
    void lore(List<? extends Component> lore);
    void setEnchantmentGlintOverride(Boolean override);
}
