package org.bukkit.event;

/**
 * Stand-in marker for a class whose EventHandler methods receive events.
 */
public interface Listener {
}
