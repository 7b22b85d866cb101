/*
 * Starts the plugin and puts each joining player behind a Discord link or a login code. The config
 * manager is built first because its constructor saves the default config.yml before the discord
 * settings are read. On join, a player without authcodes.require passes. A player with no row or
 * no Discord ID gets the link bar, and a linked player goes to AuthManager.startLogin. Quitting
 * drops the session, so the next join starts a new login.
 */
package com.mimeren;

import com.mimeren.auth.AuthManager;
import com.mimeren.bossbar.BossBarManager;
import com.mimeren.bots.BotManager;
import com.mimeren.bots.DiscordBotManager;
import com.mimeren.commands.AuthCodesCommand;
import com.mimeren.config.ConfigManager;
import com.mimeren.database.DatabaseManager;
import com.mimeren.database.PlayerData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: creates and joins the managers, the command and the bots, and starts the link
 * or login of each player who joins.
 */
public class AuthCodesPlugin extends JavaPlugin implements Listener {

    /**
     * AuthManager.getBot searches this list in order, and getBots returns it live, so bots added
     * later count too. The Discord bot is added even when it is not started.
     */
    private final List<BotManager> bots = new ArrayList<>();
    private ConfigManager configManager;
    private DatabaseManager databaseManager;
    private AuthManager authManager;
    private BossBarManager bossBarManager;

    @Override
    public void onEnable() {
        configManager = new ConfigManager(this);
        databaseManager = new DatabaseManager(new File(getDataFolder(), "authcodes.db"));
        authManager = new AuthManager(this);
        bossBarManager = new BossBarManager(this);

        AuthCodesCommand command = new AuthCodesCommand(this);
        getCommand("authcodes").setExecutor(command);
        getCommand("authcodes").setTabCompleter(command);
        Bukkit.getPluginManager().registerEvents(this, this);

        DiscordBotManager discordBot = new DiscordBotManager(this);
        bots.add(discordBot);
        String token = getConfig().getString("discord.token", "");
        if (getConfig().getBoolean("discord.enabled", false) && !token.isEmpty()) {
            // initialize blocks until the bot is connected, so it must not hold up the main thread.
            CompletableFuture.runAsync(() -> discordBot.initialize(token));
        }
    }

    @Override
    public void onDisable() {
        // The database closes last, and lookups made after this fail.
        bossBarManager.removeAll();
        bots.forEach(BotManager::shutdown);
        databaseManager.close();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (!authManager.requiresAuth(player)) {
            return;
        }

        // join holds this thread until the pool lookup finishes.
        PlayerData playerData = databaseManager.getByUuid(player.getUniqueId().toString()).join();
        if (playerData == null || !playerData.isLinked()) {
            bossBarManager.showLinkBar(player);
            return;
        }

        // startLogin reads the row again and gives null when a session is held or no enabled
        // Discord bot exists, and then no message is sent.
        String code = authManager.startLogin(player);
        if (code != null) {
            player.sendMessage(configManager.getMessage("login-code-sent").replace("{code}", code));
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // A pending link code is left in AuthManager.
        authManager.removeSession(event.getPlayer().getUniqueId());
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public BossBarManager getBossBarManager() {
        return bossBarManager;
    }

    public List<BotManager> getBots() {
        return bots;
    }
}
