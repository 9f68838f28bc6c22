// Stand-in for the server's plug-in manager: events reach the @EventHandler methods of registered listeners.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, and priority and ignoreCancelled on @EventHandler
        // are not read, so handlers run in registration order, unlike Bukkit, which also takes
        // non-public handler methods and orders them by priority.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) handlers.add(new Handler(plugin, listener, method));
        }
    }

    void unregister(Plugin plugin) { handlers.removeIf(handler -> handler.plugin() == plugin); }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException exception) {
                Throwable cause = exception instanceof InvocationTargetException target ? target.getCause() : exception;
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), cause);
            }
        }
    }

    @Override public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }
    @Override public void removePermission(String name) { permissions.remove(name.toLowerCase(Locale.ROOT)); }

    @Override
    public void addPermission(Permission permission) {
        if (permissions.putIfAbsent(permission.getName().toLowerCase(Locale.ROOT), permission) != null) {
            throw new IllegalArgumentException("The permission " + permission.getName() + " is already defined!");
        }
    }
}
