// Stand-in for a connected player: what the server would send the client is printed on the server's output.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    /** Derived from the name, as an offline-mode server does, so it stays the same across starts. */
    private final UUID uuid;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    private final Map<String, Boolean> permissions = new HashMap<>();
    private final Map<NamespacedKey, Object> data = new HashMap<>();
    private boolean op;
    private boolean online;
    private ItemStack cursor;
    private StandInView view;

    public StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void online(boolean online, boolean op) { this.online = online; this.op = op; }
    void grant(String node) { permissions.put(node.toLowerCase(Locale.ROOT), true); }
    StandInView view() { return view; }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOp() { return op; }
    @Override public boolean isOnline() { return online; }
    @Override public boolean hasPermission(String node) { return server.permits(permissions.get(node.toLowerCase(Locale.ROOT)), op, node); }
    @Override public StandInPlayerInventory getInventory() { return inventory; }
    @Override public ItemStack getItemOnCursor() { return cursor == null ? new ItemStack(Material.AIR) : cursor; }
    @Override public void setItemOnCursor(ItemStack item) { cursor = item == null || item.getType() == Material.AIR ? null : item.clone(); }
    /**
     * The body is empty here, as there is no client; Paper resends the player's inventory to the
     * client.
     */
    @Override public void updateInventory() { }
    @Override public void sendMessage(Component message) { server.print("[" + name + "] " + StandInServer.plain(message)); }
    @Override public void sendActionBar(Component message) { server.print("[" + name + " action bar] " + StandInServer.plain(message)); }
    @Override public void playSound(Sound sound) { server.print("[" + name + " sound] " + sound.name().asString() + " " + sound.volume() + " " + sound.pitch()); }

    @Override
    public InventoryView openInventory(Inventory menu) {
        closeInventory();
        view = new StandInView((StandInInventory) menu, inventory, this);
        server.printMenu(this, view.top());
        return view;
    }

    /** Fires InventoryCloseEvent; as on a server, what is left on the cursor goes back into the inventory. */
    @Override
    public void closeInventory() {
        if (view == null) return;
        StandInView closed = view;
        view = null;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closed));
        server.print("[" + name + " menu closed]");
        int free = inventory.firstEmpty();
        // Paper drops a cursor item that does not fit, but here, with no free slot, it is lost
        // when the cursor is cleared.
        if (cursor != null && free >= 0) inventory.setItem(free, cursor);
        cursor = null;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        // Values live only in this object's memory, while Paper saves them with the player's data.
        return new PersistentDataContainer() {
            @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) { data.put(key, value); }
            @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) { return type.getComplexType().cast(data.get(key)); }
            @Override public void remove(NamespacedKey key) { data.remove(key); }
        };
    }
}
