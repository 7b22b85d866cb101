package org.bukkit;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;

/**
 * Stand-in for the Bukkit server entry point: the online players, boss bars, the plugin manager and
 * command dispatch. join and quit are the stand-in's own, used by its console host and by tests.
 */
public final class Bukkit {

    private static final Map<String, Player> PLAYERS = new ConcurrentHashMap<>();
    private static final PluginManager PLUGIN_MANAGER = new PluginManager();

    private Bukkit() {
    }

    public static Player getPlayer(String name) {
        // This stub matches the exact name in any case; Bukkit's getPlayer also matches a name
        // prefix.
        return PLAYERS.get(name.toLowerCase());
    }

    public static Collection<Player> getOnlinePlayers() {
        return PLAYERS.values();
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        // The style is ignored here, unlike in Bukkit.
        return new BossBar(title, color);
    }

    public static PluginManager getPluginManager() {
        return PLUGIN_MANAGER;
    }

    /**
     * Runs a command line without its slash; false when no plugin declares the command.
     */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        PluginCommand command = PLUGIN_MANAGER.getCommand(words[0]);
        if (command == null || command.getExecutor() == null) {
            sender.sendMessage("Unknown command. Type \"help\" for help.");
            return false;
        }
        return command.getExecutor().onCommand(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length));
    }

    public static Player join(String name) {
        Player player = new Player(name);
        PLAYERS.put(name.toLowerCase(), player);
        PLUGIN_MANAGER.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public static void quit(String name) {
        Player player = PLAYERS.remove(name.toLowerCase());
        if (player != null) {
            PLUGIN_MANAGER.callEvent(new PlayerQuitEvent(player));
        }
    }
}
