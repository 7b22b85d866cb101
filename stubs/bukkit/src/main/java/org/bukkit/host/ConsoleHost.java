/*
 * Loads each plugin jar under plugins/ by its plugin.yml, then loops on one thread: handles
 * waiting console lines, runs one scheduler tick and sleeps 50 ms.
 */
package org.bukkit.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for a Minecraft server: loads every jar in plugins/ by its plugin.yml, runs one main
 * thread at 20 ticks a second and takes console lines on it.
 */
public final class ConsoleHost {

    private static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "console";
        }
    };

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        List<JavaPlugin> plugins = new ArrayList<>();
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, ConsoleHost.class.getClassLoader());
            Map<String, Object> description = new Yaml().load(loader.getResourceAsStream("plugin.yml"));
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main"))
                    .getDeclaredConstructor().newInstance();
            Bukkit.getPluginManager().enablePlugin(plugin);
            plugins.add(plugin);
            System.out.println("Enabled " + plugin.getName() + " from " + jar);
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("Done. Lines: join NAME, op NAME, quit NAME, as NAME COMMAND, tab NAME COMMAND, COMMAND, stop");
        while (true) {
            while (in.ready()) {
                String line = in.readLine();
                if (line.trim().equals("stop")) {
                    // Plugins are disabled in load order here, while Bukkit disables them
                    // last-loaded first.
                    plugins.forEach(Bukkit.getPluginManager()::disablePlugin);
                    System.out.println("Server stopped.");
                    System.exit(0);
                }
                try {
                    handle(line);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            BukkitRunnable.tick();
            // The sleep follows the tick's work with no catch-up, so ticks fall below twenty a
            // second whenever lines or tasks take time.
            Thread.sleep(50);
        }
    }

    private static void handle(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        switch (words[0]) {
            case "" -> { }
            case "join" -> Bukkit.join(words[1]);
            case "quit" -> Bukkit.quit(words[1]);
            case "op" -> {
                new Player(words[1]).setOp(true);
                System.out.println("Made " + words[1] + " a server operator");
            }
            case "as", "tab" -> {
                Player player = Bukkit.getPlayer(words[1]);
                if (player == null) {
                    System.out.println(words[1] + " is not online");
                } else if (words[0].equals("as")) {
                    Bukkit.dispatchCommand(player, words[2]);
                } else {
                    // Split with a limit of -1 so a trailing space asks for the next, empty word.
                    String[] parts = words[2].split(" ", -1);
                    PluginCommand command = Bukkit.getPluginManager().getCommand(parts[0]);
                    System.out.println("completions: " + command.getTabCompleter().onTabComplete(player, command,
                            parts[0], Arrays.copyOfRange(parts, 1, parts.length)));
                }
            }
            default -> Bukkit.dispatchCommand(CONSOLE, line);
        }
    }
}
