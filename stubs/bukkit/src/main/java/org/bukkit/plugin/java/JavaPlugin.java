/*
 * Reads plugin.yml when constructed, registers its commands on enable, and loads config.yml from
 * plugins/NAME on the first getConfig.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for the base class of a plugin: reads plugin.yml from the plugin's own class path, keeps
 * its data in plugins/NAME and its config.yml there.
 */
public abstract class JavaPlugin implements Plugin {

    private final Map<String, Object> description =
            new Yaml().load(getClass().getClassLoader().getResourceAsStream("plugin.yml"));
    private FileConfiguration config;

    public void onEnable() {
    }

    public void onDisable() {
    }

    @SuppressWarnings("unchecked")
    public final void setEnabled(boolean enabled) {
        if (enabled) {
            Map<String, Object> commands = (Map<String, Object>) description.getOrDefault("commands", Map.of());
            commands.keySet().forEach(name -> Bukkit.getPluginManager().addCommand(name, new PluginCommand()));
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public String getName() {
        return (String) description.get("name");
    }

    public Logger getLogger() {
        return Logger.getLogger(getName());
    }

    public File getDataFolder() {
        return new File("plugins", getName());
    }

    public PluginCommand getCommand(String name) {
        return Bukkit.getPluginManager().getCommand(name);
    }

    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.exists()) {
            return;
        }
        file.getParentFile().mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        // A missing config.yml throws UncheckedIOException in this stub, whereas Bukkit's
        // reloadConfig does not throw for a missing file.
        try (Reader reader = Files.newBufferedReader(new File(getDataFolder(), "config.yml").toPath())) {
            Map<String, Object> root = new Yaml().load(reader);
            config = new FileConfiguration(root == null ? Map.of() : root);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
