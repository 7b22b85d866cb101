/*
 * Runs a Discord bot through JDA. In direct messages it answers /start and /unlink and accepts
 * six-digit codes to link a Minecraft account, and the plugin can also use it to send direct
 * messages to a Discord user id. initialize builds and connects the client, optionally through a
 * proxy configured under "proxy.*", and registers this object as the listener, so incoming
 * messages arrive at onMessageReceived. Command replies are sent from database lookup callbacks,
 * and outgoing plugin messages have Minecraft color codes stripped. After shutdown the client is
 * cleared, sendMessage does nothing and isEnabled reports false.
 */
package com.mimeren.bots;

import com.mimeren.AuthCodesPlugin;
import com.mimeren.auth.PendingCode;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.entities.channel.ChannelType;
import net.dv8tion.jda.api.entities.channel.concrete.PrivateChannel;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.requests.GatewayIntent;

import org.bukkit.configuration.file.FileConfiguration;

public class DiscordBotManager extends ListenerAdapter implements BotManager {

    private final AuthCodesPlugin plugin;
    private JDA jda;
    /**
     * Set true at the start of initialize and back to false if it fails or on shutdown; isEnabled
     * also requires a built client.
     */
    private boolean enabled;
    private String botToken;

    public DiscordBotManager(AuthCodesPlugin plugin) {
        this.plugin = plugin;
        this.enabled = false;
    }

    @Override
    public void initialize(String token) {
        this.botToken = token;
        // Marked enabled before connecting; either catch block resets it, so after a failure the
        // manager reports disabled.
        this.enabled = true;

        try {
            // The direct-message intent lets private messages reach onMessageReceived.
            JDABuilder builder = JDABuilder.createDefault(token)
                    .enableIntents(EnumSet.of(
                            GatewayIntent.GUILD_MESSAGES,
                            GatewayIntent.DIRECT_MESSAGES))
                    .addEventListeners(this);

            FileConfiguration config = plugin.getConfigManager().getConfig();
            if (config.getBoolean("proxy.enabled", false)) {
                String proxyType = config.getString("proxy.type", "SOCKS5").toUpperCase();
                String proxyHost = config.getString("proxy.host", "127.0.0.1");
                int proxyPort = config.getInt("proxy.port", 1080);

                // Only "SOCKS5", matched after upper-casing so "socks5" also works, picks a SOCKS
                // proxy; any other value, such as "socks4" or "http", becomes an HTTP proxy.
                Proxy.Type type = proxyType.equals("SOCKS5") ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
                Proxy proxy = new Proxy(type, new InetSocketAddress(proxyHost, proxyPort));

                OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                        .proxy(proxy)
                        .connectTimeout(30, TimeUnit.SECONDS)
                        .readTimeout(30, TimeUnit.SECONDS);

                final String username = config.getString("proxy.username", "");
                final String password = config.getString("proxy.password", "");
                // Proxy credentials are attached only when both username and password are
                // non-empty.
                if (!username.isEmpty() && !password.isEmpty()) {
                    // OkHttp calls this authenticator when the proxy asks for credentials, and it
                    // resends the request with a Basic Proxy-Authorization header.
                    httpClientBuilder.proxyAuthenticator((route, response) -> {
                        String credential = Credentials.basic(username, password);
                        return response.request().newBuilder()
                                .header("Proxy-Authorization", credential)
                                .build();
                    });
                }

                // This HTTP client, with the proxy and 30 second timeouts, replaces JDA's default
                // client only when the proxy is enabled.
                builder.setHttpClientBuilder(httpClientBuilder);
                plugin.getLogger().info("Discord bot using proxy: " + proxyType + " " + proxyHost + ":" + proxyPort);
            }

            this.jda = builder.build();
            // Blocks the calling thread until the bot has connected, so initialize returns either
            // with a ready client or with enabled reset to false.
            this.jda.awaitReady();

            plugin.getLogger().info("Discord bot initialized: " + this.jda.getSelfUser().getName());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            plugin.getLogger().log(Level.SEVERE, "Discord bot initialization interrupted", e);
            this.enabled = false;
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize Discord bot", e);
            this.enabled = false;
        }
    }

    @Override
    public void onMessageReceived(MessageReceivedEvent event) {
        // Only direct messages from human users are handled; guild messages and other bots'
        // messages are ignored.
        if (!event.isFromType(ChannelType.PRIVATE)) {
            return;
        }

        User author = event.getAuthor();
        if (author.isBot()) {
            return;
        }

        String userId = author.getId();
        String userName = author.getName();
        String text = event.getMessage().getContentRaw();
        PrivateChannel channel = event.getChannel().asPrivateChannel();

        // A command must be the whole message: "/start" matches, but "/start now" does not and
        // falls through to the checks below.
        if (text.equals("/start")) {
            handleStartCommand(userId, userName, channel);
            return;
        }

        if (text.equals("/unlink")) {
            handleUnlinkCommand(userId, channel);
            return;
        }

        // The whole message must be exactly six digits, such as "123456". Text like "12345" or
        // "123 456" is ignored without a reply, like any other text.
        if (text.matches("\\d{6}")) {
            handleLinkCode(userId, text, channel);
            return;
        }
    }

    /**
     * The reply depends on whether the database already has a player linked to this Discord id. It
     * is sent from the lookup callback, after this method has returned.
     */
    private void handleStartCommand(String userId, String userName, 
            PrivateChannel channel) {
        plugin.getDatabaseManager().getByDiscordId(userId).thenAccept(playerData -> {
            String response;

            if (playerData != null) {
                response = "Welcome back, " + userName + "!\n"
                        + "Your Minecraft account: " + playerData.getUsername() + "\n"
                        + "Use /unlink to disconnect your account.";
            } else {
                response = "Welcome to AuthCodes bot!\n\n"
                        + "To link your Minecraft account:\n"
                        + "1. Join the server\n"
                        + "2. Use /authcodes link discord\n"
                        + "3. Enter the 6-digit code here\n\n"
                        + "Use /unlink to disconnect your account.";
            }

            channel.sendMessage(response).queue();
        });
    }

    private void handleUnlinkCommand(String userId, 
            PrivateChannel channel) {
        plugin.getDatabaseManager().getByDiscordId(userId).thenAccept(playerData -> {
            if (playerData == null) {
                channel.sendMessage("No Minecraft account is linked to this Discord account.").queue();
                return;
            }

            // Admins are listed by Discord id under "bot-admins.discord". Both branches unlink the
            // account linked to the sender's own id, and only the reply wording differs.
            FileConfiguration config = plugin.getConfigManager().getConfig();
            List<String> adminIds = config.getStringList("bot-admins.discord");
            boolean isAdmin = adminIds.contains(userId);

            if (!isAdmin) {
                plugin.getAuthManager().unlinkPlayer(playerData.getUuid());
                channel.sendMessage("Your Minecraft account (" + playerData.getUsername() + ") has been unlinked.").queue();
            } else {
                plugin.getAuthManager().unlinkPlayer(playerData.getUuid());
                channel.sendMessage("Player " + playerData.getUsername() + " has been unlinked.").queue();
            }
        });
    }

    private void handleLinkCode(String userId, String code, 
            PrivateChannel channel) {
        // Verification runs synchronously. On success the linked username is looked up only to
        // personalise the reply, with a plain message if the lookup finds nothing.
        boolean success = plugin.getAuthManager().verifyLinkCode(code, 
                PendingCode.Platform.DISCORD, userId);

        if (success) {
            plugin.getDatabaseManager().getByDiscordId(userId).thenAccept(playerData -> {
                if (playerData != null) {
                    channel.sendMessage("Account successfully linked to " + playerData.getUsername() + "!").queue();
                } else {
                    channel.sendMessage("Account linked successfully!").queue();
                }
            });
        } else {
            channel.sendMessage("Invalid code. Request a new one in the game.").queue();
        }
    }

    @Override
    public void sendMessage(String userId, String message) {
        // Does nothing while disabled or before the client is built.
        if (!enabled || jda == null) {
            return;
        }

        String cleanMessage = stripColorCodes(message);

        try {
            // Opening the DM channel and sending are both queued. Failures at either step are
            // logged as warnings in the callbacks rather than thrown to the caller, and the try
            // block only covers errors raised while queuing.
            jda.openPrivateChannelById(userId).queue(channel -> {
                channel.sendMessage(cleanMessage).queue(null,
                        error -> plugin.getLogger().log(Level.WARNING, "Failed to send Discord message to " + userId, error));
            }, error -> plugin.getLogger().log(Level.WARNING, "Failed to open DM channel with " + userId, error));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error sending Discord message", e);
        }
    }

    @Override
    public void sendMessage(long userId, String message) {
        // The numeric id is converted to its decimal string form and sent through the string
        // overload.
        sendMessage(String.valueOf(userId), message);
    }

    @Override
    public void shutdown() {
        // Disabled first so sendMessage stops queuing messages while the client shuts down.
        this.enabled = false;

        if (jda != null) {
            // Each shutdown call has its own try, so an error in the graceful one still lets
            // shutdownNow run, and jda is cleared either way.
            try {
                jda.shutdown();
            } catch (Throwable e) {
            }
            
            try {
                jda.shutdownNow();
            } catch (Throwable e) {
            }

            jda = null;
        }

        plugin.getLogger().info("Discord bot shut down.");
    }

    @Override
    public boolean isEnabled() {
        return enabled && jda != null;
    }

    @Override
    public String getPlatform() {
        return "discord";
    }

    private String stripColorCodes(String message) {
        // Null passes through unchanged.
        if (message == null) {
            return null;
        }
        // Removes a section sign or ampersand followed by one color or format character; for
        // example "&aWelcome §lback" becomes "Welcome back".
        message = message.replaceAll("\u00A7[0-9a-fk-orA-FK-OR]", "");
        message = message.replaceAll("&[0-9a-fk-orA-FK-OR]", "");
        return message;
    }
}
