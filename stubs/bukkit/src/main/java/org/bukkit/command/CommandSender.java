package org.bukkit.command;

/**
 * Stand-in for anything that can run a command: the console or a player.
 */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
