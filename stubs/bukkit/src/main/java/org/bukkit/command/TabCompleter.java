package org.bukkit.command;

import java.util.List;

/**
 * Stand-in for the tab completion of a plugin command.
 */
public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
