package com.mimeren.auth;

import com.mimeren.AuthCodesPlugin;
import com.mimeren.bots.BotManager;
import com.mimeren.database.PlayerData;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Makes and checks link and login codes, keeps the sessions of players who logged in, and reaches
 * each platform through the plugin's bot whose getPlatform is that platform's name.
 */
public class AuthManager {

    private final AuthCodesPlugin plugin;
    private final SecureRandom random = new SecureRandom();
    // Keyed by UUID string, the form the command and the database use.
    private final Map<String, PendingCode> pendingLinks = new ConcurrentHashMap<>();
    /**
     * Keyed by UUID, unlike pendingLinks; each player has one code, the newest.
     */
    private final Map<UUID, PendingCode> pendingLogins = new ConcurrentHashMap<>();
    /**
     * Players who entered a valid login code; they stay here until they quit.
     */
    private final Set<UUID> sessions = ConcurrentHashMap.newKeySet();

    public AuthManager(AuthCodesPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean requiresAuth(Player player) {
        return player.hasPermission("authcodes.require");
    }

    public boolean hasPendingLink(String uuid) {
        return pendingLinks.containsKey(uuid);
    }

    public PendingCode getPendingLinkCode(String uuid) {
        return pendingLinks.get(uuid);
    }

    /** Returns null when no enabled bot serves the platform. */
    public String startLink(Player player, PendingCode.Platform platform) {
        // This is checked first so that no link code is stored that no bot could receive.
        if (getBot(platform) == null) {
            return null;
        }
        PendingCode pending = newCode(platform, player, "codes.link-expiry-seconds", 300);
        // This replaces an earlier code of the same player, which then stops working.
        pendingLinks.put(player.getUniqueId().toString(), pending);
        return pending.getCode();
    }

    /**
     * Called by a bot with a code received from chatId; links the account of the player the code
     * was made for.
     */
    public boolean verifyLinkCode(String code, PendingCode.Platform platform, String chatId) {
        // Codes are random and may repeat across players; the first valid match for the platform
        // wins.
        for (Map.Entry<String, PendingCode> entry : pendingLinks.entrySet()) {
            PendingCode pending = entry.getValue();
            if (pending.getCode().equals(code) && pending.getPlatform() == platform && pending.isValid()
                    && pendingLinks.remove(entry.getKey(), pending)) {
                plugin.getDatabaseManager().link(entry.getKey(), pending.getUsername(), chatId);
                // The player is looked up by the name stored with the code; an offline player is
                // only linked in the database.
                Player player = Bukkit.getPlayer(pending.getUsername());
                if (player != null) {
                    player.sendMessage(plugin.getConfigManager().getMessage("link-success"));
                    plugin.getBossBarManager().removeBar(player);
                }
                return true;
            }
        }
        return false;
    }

    public boolean isAuthenticating(UUID uuid) {
        return pendingLogins.containsKey(uuid);
    }

    /**
     * Sends a login code to the player's linked account and shows the login bar; returns null for a
     * player with a session or without a link, or when no bot can send it.
     */
    public String startLogin(Player player) {
        UUID uuid = player.getUniqueId();
        BotManager bot = getBot(PendingCode.Platform.DISCORD);
        // A player with a session gets no new code until quitting ends it.
        if (sessions.contains(uuid) || bot == null) {
            return null;
        }
        PlayerData playerData = plugin.getDatabaseManager().getByUuid(uuid.toString()).join();
        if (playerData == null || !playerData.isLinked()) {
            return null;
        }

        PendingCode pending = newCode(PendingCode.Platform.DISCORD, player, "codes.login-expiry-seconds", 60);
        pendingLogins.put(uuid, pending);
        bot.sendMessage(playerData.getDiscordId(),
                plugin.getConfigManager().getMessage("bot-login-code").replace("{code}", pending.getCode()));
        plugin.getBossBarManager().showLoginBar(player);
        return pending.getCode();
    }

    /** Answers a wrong or expired code to the player itself; an expired code is dropped. */
    public boolean verifyLoginCode(Player player, String code) {
        UUID uuid = player.getUniqueId();
        PendingCode pending = pendingLogins.get(uuid);
        if (pending == null) {
            return false;
        }
        if (!pending.isValid()) {
            // The code is dropped, so a later attempt finds no code and the player must rejoin.
            pendingLogins.remove(uuid);
            player.sendMessage(plugin.getConfigManager().getMessage("login-code-expired"));
            return false;
        }
        // A wrong code stays pending, so the player can try again until it expires.
        if (!pending.getCode().equals(code)) {
            player.sendMessage(plugin.getConfigManager().getMessage("login-invalid-code"));
            return false;
        }

        pendingLogins.remove(uuid);
        sessions.add(uuid);
        plugin.getBossBarManager().removeBar(player);
        return true;
    }

    public boolean unlinkPlayer(String uuid) {
        return plugin.getDatabaseManager().unlink(uuid);
    }

    /** Ends the player's session and any login under way. */
    public void removeSession(UUID uuid) {
        sessions.remove(uuid);
        pendingLogins.remove(uuid);
    }

    private BotManager getBot(PendingCode.Platform platform) {
        for (BotManager bot : plugin.getBots()) {
            // This matches the lower-cased enum name, e.g. DISCORD to "discord"; the first enabled
            // bot in list order wins.
            if (bot.getPlatform().equals(platform.name().toLowerCase()) && bot.isEnabled()) {
                return bot;
            }
        }
        return null;
    }

    private PendingCode newCode(PendingCode.Platform platform, Player player, String expiryKey, long defaultSeconds) {
        // The code is zero-padded to six digits, 000000 to 999999; e.g. 4217 becomes "004217".
        String code = String.format("%06d", random.nextInt(1_000_000));
        // The expiry is read at each call, so a reload applies to the next code; 300 seconds sets
        // the expiry 300000 ms ahead, and 0 makes the code expire at once.
        long seconds = plugin.getConfigManager().getConfig().getLong(expiryKey, defaultSeconds);
        return new PendingCode(code, platform, player.getName(), System.currentTimeMillis() + seconds * 1000);
    }
}
