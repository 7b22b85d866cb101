package org.bukkit.boss;

/**
 * Stand-in for the boss bar styles the plugin uses.
 */
public enum BarStyle {
    SOLID
}
