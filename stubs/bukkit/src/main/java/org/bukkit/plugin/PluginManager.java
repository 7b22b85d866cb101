package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the plugin manager: enables and disables plugins, holds their commands and hands
 * each event to every EventHandler method that takes its type.
 */
public class PluginManager {

    private final Map<Listener, Plugin> listeners = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        listeners.put(listener, plugin);
    }

    public void callEvent(Object event) {
        for (Listener listener : listeners.keySet()) {
            // Only public methods are found here; Bukkit also calls non-public EventHandler
            // methods.
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class)
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void enablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(true);
    }

    /**
     * Disables the plugin and forgets its listeners, so a plugin enabled later is the only one
     * that hears events.
     */
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
        listeners.values().removeIf(plugin::equals);
    }

    public void addCommand(String name, PluginCommand command) {
        commands.put(name.toLowerCase(), command);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }
}
