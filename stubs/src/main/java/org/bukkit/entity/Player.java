// Stand-in for Paper's org.bukkit.entity.Player; chat, action bar and sounds come through Adventure's Audience.
package org.bukkit.entity;

import org.bukkit.persistence.PersistentDataContainer;

public interface Player extends HumanEntity {
    boolean isOnline();
    void updateInventory();
    PersistentDataContainer getPersistentDataContainer();
}
