package org.bukkit.plugin;

/**
 * Stand-in for a loaded plugin.
 */
public interface Plugin {

    String getName();
}
