package org.bukkit.command;

/**
 * Stand-in for a command.
 */
public class Command {
}
