// Stand-in for a Paper server: loads and enables a plug-in, then takes console lines and the lines a player's actions need.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInServer implements Server {
    static {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] [%3$s] %5$s%6$s%n");
    }

    private final File folder;
    private final PrintStream out;
    private final StringBuffer transcript = new StringBuffer();
    private final StandInPluginManager pluginManager = new StandInPluginManager();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInConsole console = new StandInConsole(this);
    /** Every player seen since the start, by name, so one who quits and joins again is the same. */
    private final Map<String, StandInPlayer> players = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    /** The server runs in the folder given: plug-ins keep their data under its plugins/ folder. */
    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Usage: java -jar standin-server.jar <plug-in jar>...; then console lines on standard input, until stop. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        // Plug-ins are loaded and enabled in argument order, without Bukkit's ordering by depend
        // and softdepend.
        for (String jar : args) server.load(new URLClassLoader(new URL[] {new File(jar).toURI().toURL()}, StandInServer.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) server.run(line);
        }
        server.stop();
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, registers its permissions and commands, and enables it. */
    public JavaPlugin load(ClassLoader loader) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            description = new PluginDescriptionFile(in);
        }
        // onLoad is never called, so a plug-in goes straight from construction to enabling,
        // whereas Bukkit calls onLoad on each plug-in before enabling any.
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
        description.getPermissions().forEach(pluginManager::addPermission);
        // Only command names go into the map, so aliases from plugin.yml and the plugin:command
        // form, both of which Bukkit accepts, give the unknown command message here.
        description.getCommands().forEach(name -> commands.put(name, plugin.getCommand(name)));
        plugins.add(plugin);
        scheduler.sync(() -> {
            try {
                plugin.setEnabled(true);
            } catch (Throwable exception) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + description.getName(), exception);
                disable(plugin);
            }
            return null;
        });
        return plugin;
    }

    private void disable(JavaPlugin plugin) {
        plugin.setEnabled(false);
        scheduler.cancelTasks(plugin);
        pluginManager.unregister(plugin);
    }

    /** Disables every plug-in, as the console's stop does, and ends the server's threads. */
    public void stop() throws Exception {
        scheduler.sync(() -> {
            plugins.forEach(this::disable);
            return null;
        });
        scheduler.shutdown();
    }

    /**
     * Runs console lines one at a time and returns what they printed: join, quit, perm, give, as,
     * click, close, inv, tab and wait; any other line is a console command.
     */
    public String run(String... lines) throws Exception {
        int start = transcript.length();
        for (String line : lines) {
            String[] words = line.trim().split("\\s+");
            try {
                if (words[0].equals("wait")) scheduler.waitTicks(Long.parseLong(words[1]));
                else scheduler.sync(() -> { handle(line.stripLeading(), words); return null; });
            } catch (RuntimeException exception) {
                print("Could not run '" + line + "': " + exception);
            }
        }
        return transcript.substring(start);
    }

    private void handle(String line, String[] words) {
        if (words[0].equals("join")) {
            StandInPlayer player = players.computeIfAbsent(words[1].toLowerCase(Locale.ROOT), name -> new StandInPlayer(this, words[1]));
            player.online(true, words.length > 2 && words[2].equals("op"));
            // The join line is fixed text printed before the event fires, so a listener that
            // changes or removes the join message does not affect it, unlike Bukkit, which shows
            // the message the event ends with.
            print(player.getName() + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return;
        }
        StandInPlayer player = words.length > 1 ? players.get(words[1].toLowerCase(Locale.ROOT)) : null;
        if (List.of("quit", "perm", "give", "as", "click", "close", "inv", "tab").contains(words[0]) && (player == null || !player.isOnline())) {
            print("No player " + (words.length > 1 ? words[1] : "") + " is online");
            return;
        }
        switch (words[0]) {
            case "quit" -> {
                player.closeInventory();
                player.online(false, player.isOp());
                // The quit line likewise ignores any quit message a listener sets.
                print(player.getName() + " left the game");
                pluginManager.callEvent(new PlayerQuitEvent(player));
            }
            case "perm" -> player.grant(words[2]);
            case "give" -> {
                Material material = Material.matchMaterial(words[2]);
                if (material == null) throw new IllegalArgumentException("Unknown material " + words[2]);
                int slot = words.length > 4 ? Integer.parseInt(words[4]) : player.getInventory().firstEmpty();
                player.getInventory().setItem(slot, new ItemStack(material, words.length > 3 ? Integer.parseInt(words[3]) : 1));
            }
            case "as" -> dispatch(player, line.split("\\s+", 3)[2]);
            case "click" -> click(player, Integer.parseInt(words[2]), words.length > 3 ? words[3] : "");
            case "close" -> player.closeInventory();
            case "inv" -> printInventory(player);
            case "tab" -> {
                String[] parts = line.split("\\s+", 3)[2].replaceFirst("^/", "").split(" ", -1);
                PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
                List<String> options = command == null ? List.of() : command.tabComplete(player, parts[0], List.of(parts).subList(1, parts.length).toArray(String[]::new));
                print("[" + player.getName() + " tab] " + String.join(", ", options));
            }
            default -> dispatch(console, line);
        }
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.replaceFirst("^/", "").split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        try {
            command.execute(sender, parts[0], List.of(parts).subList(1, parts.length).toArray(String[]::new));
        } catch (RuntimeException exception) {
            Logger.getLogger("Server").log(Level.SEVERE, "Unhandled exception executing '" + commandLine + "'", exception);
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command"));
        }
    }

    private void click(StandInPlayer player, int rawSlot, String kind) {
        StandInView view = player.view();
        if (view == null) {
            print(player.getName() + " has no menu open");
            return;
        }
        // Any word other than right or shift gives a left click, and StandInView.click treats a
        // right click like a left one by swapping cursor and slot, whereas in the game a right
        // click picks up half a stack or puts down one item.
        ClickType click = kind.equals("right") ? ClickType.RIGHT : kind.equals("shift") ? ClickType.SHIFT_LEFT : ClickType.LEFT;
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && player.view() == view) view.click(rawSlot, click);
    }

    /** As in Bukkit: set on the sender, else the registered permission's default, else operators only. */
    boolean permits(Boolean set, boolean op, String node) {
        if (set != null) return set;
        Permission permission = pluginManager.getPermission(node);
        return permission == null ? op : permission.getDefault().getValue(op);
    }

    void print(String line) {
        synchronized (transcript) {
            transcript.append(line).append('\n');
            out.println(line);
        }
    }

    void printMenu(StandInPlayer player, StandInInventory menu) {
        StringBuilder text = new StringBuilder("[" + player.getName() + " menu] " + plain(menu.title()));
        for (int slot = 0; slot < menu.getSize(); slot++) if (menu.getItem(slot) != null) text.append("\n  ").append(slot).append(": ").append(describe(menu.getItem(slot)));
        print(text.toString());
    }

    private void printInventory(StandInPlayer player) {
        StringBuilder text = new StringBuilder("[" + player.getName() + " inventory]");
        String[] names = {"feet", "legs", "chest", "head", "off hand"};
        for (int slot = 0; slot < 41; slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null) text.append("\n  ").append(slot < 36 ? String.valueOf(slot) : names[slot - 36]).append(": ").append(describe(item));
        }
        if (player.getItemOnCursor().getType() != Material.AIR) text.append("\n  cursor: ").append(describe(player.getItemOnCursor()));
        print(text.toString());
    }

    static String describe(ItemStack item) {
        return item.getType() + " x" + item.getAmount() + (item.meta() == null ? "" : item.meta().describe());
    }

    static String plain(Component text) { return text == null ? "" : PlainTextComponentSerializer.plainText().serialize(text); }

    @Override public StandInPluginManager getPluginManager() { return pluginManager; }
    @Override public StandInScheduler getScheduler() { return scheduler; }
    @Override public Collection<? extends Player> getOnlinePlayers() { return players.values().stream().filter(StandInPlayer::isOnline).toList(); }
    @Override public Player getPlayer(UUID id) { return getOnlinePlayers().stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null); }
    /**
     * Always false, so the server counts as offline-mode, while a real server takes this from its
     * settings.
     */
    @Override public boolean getOnlineMode() { return false; }
    /**
     * A fixed string, not the version of a running server.
     */
    @Override public String getVersion() { return "stand-in (MC: 1.21)"; }
    @Override public String getName() { return "StandIn"; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(owner, size, title);
    }
}
