package com.mimeren.config;

import com.mimeren.AuthCodesPlugin;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Saves the default config.yml on first start and reads settings and the messages under
 * "messages".
 */
public class ConfigManager {

    private final AuthCodesPlugin plugin;

    public ConfigManager(AuthCodesPlugin plugin) {
        this.plugin = plugin;
        // This writes config.yml only when it is missing, so edits survive restarts.
        plugin.saveDefaultConfig();
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }

    /**
     * Later getConfig calls see the re-read file, as nothing here caches it.
     */
    public void reload() {
        plugin.reloadConfig();
    }

    /** Returns null for a key that config.yml does not hold. */
    public String getMessage(String key) {
        return getConfig().getString("messages." + key, null);
    }
}
