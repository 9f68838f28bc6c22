// Stand-in for the server console: an operator whose messages are printed.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

/**
 * Unlike the real console, messages print plainly behind a "[console] " prefix.
 */
public final class StandInConsole implements CommandSender {
    private final StandInServer server;

    public StandInConsole(StandInServer server) { this.server = server; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean isOp() { return true; }
    @Override public boolean hasPermission(String node) { return server.permits(null, true, node); }
    @Override public void sendMessage(Component message) { server.print("[console] " + StandInServer.plain(message)); }
}
