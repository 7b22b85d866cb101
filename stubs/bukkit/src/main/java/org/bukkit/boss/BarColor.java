package org.bukkit.boss;

/**
 * Stand-in for the boss bar colours the plugin uses.
 */
public enum BarColor {
    BLUE, YELLOW
}
