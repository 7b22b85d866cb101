/*
 * Handles the /authcodes command and its tab completion. link asks for a code to link a chat bot
 * account, code submits a login code, and unlink removes the sender's own link; reload,
 * forceunlink and forcecode are admin actions guarded by the "authcodes.admin" permission.
 * onCommand picks a handler by the first argument. Each handler checks the sender and arguments,
 * calls the plugin's auth, database or config managers, and replies with a configured message,
 * filling placeholders such as {code}, {player}, {platform} and {minutes}. Some handlers wait on a
 * database lookup with join(), while forceunlink for an offline player replies later from the
 * lookup callback.
 */
package com.mimeren.commands;

import com.mimeren.AuthCodesPlugin;
import com.mimeren.auth.PendingCode;
import com.mimeren.database.PlayerData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class AuthCodesCommand implements CommandExecutor, TabCompleter {

    private final AuthCodesPlugin plugin;

    /**
     * This order is the order of tab-complete suggestions; reload, forceunlink and forcecode are
     * only suggested to senders with the admin permission.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "link", "code", "reload", "unlink", "forceunlink", "forcecode"
    );

    /**
     * Used only for tab completion; handleLink parses the platform through the enum instead.
     */
    private static final List<String> PLATFORMS = Arrays.asList(
            "telegram", "discord"
    );

    public AuthCodesCommand(AuthCodesPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, so the server never prints the plugin.yml usage line; a missing
        // or unknown sub-command gets the configured usage message instead.
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Sub-commands are matched case-insensitively, so "LINK" works like "link".
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "link":
                return handleLink(sender, args);
            case "code":
                return handleCode(sender, args);
            case "reload":
                return handleReload(sender);
            case "unlink":
                return handleUnlink(sender, args);
            case "forceunlink":
                return handleForceUnlink(sender, args);
            case "forcecode":
                return handleForceCode(sender, args);
            default:
                sendUsage(sender);
                return true;
        }
    }

    private boolean handleLink(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("not-in-game"));
            return true;
        }

        Player player = (Player) sender;

        // Players who do not need authentication get the no-permission message and cannot link.
        if (!plugin.getAuthManager().requiresAuth(player)) {
            player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        // join() waits on the calling thread for the database lookup before the link state is
        // checked.
        PlayerData playerData = plugin.getDatabaseManager().getByUuid(player.getUniqueId().toString()).join();
        if (playerData != null && playerData.isLinked()) {
            player.sendMessage(plugin.getConfigManager().getMessage("link-already-linked"));
            return true;
        }

        // A still valid pending code is shown again instead of creating a new one
        if (plugin.getAuthManager().hasPendingLink(player.getUniqueId().toString())) {
            // The re-shown message uses the stored code's platform, not a platform typed now. So
            // "/authcodes link discord" while a telegram code is pending shows the telegram code.
            PendingCode pending = plugin.getAuthManager().getPendingLinkCode(player.getUniqueId().toString());
            if (pending != null && pending.isValid()) {
                String msg = plugin.getConfigManager().getMessage("link-code-sent")
                        .replace("{code}", pending.getCode())
                        .replace("{platform}", pending.getPlatform().name().toLowerCase())
                        .replace("{minutes}", String.valueOf(
                                plugin.getConfigManager().getConfig().getLong("codes.link-expiry-seconds", 300) / 60));
                player.sendMessage(msg);
                return true;
            }
        }

        // Reached only when no valid code is pending; from here on a platform argument is
        // required.
        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("link-no-platform"));
            return true;
        }

        String platformStr = args[1].toLowerCase();

        PendingCode.Platform platform;
        try {
            // Parsing is case-insensitive through the enum name: "Discord" becomes DISCORD, and
            // anything that is not a constant name gets the unsupported message.
            platform = PendingCode.Platform.valueOf(platformStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            player.sendMessage(plugin.getConfigManager().getMessage("link-unsupported-platform"));
            return true;
        }

        String code = plugin.getAuthManager().startLink(player, platform);

        // A null code from startLink is answered with the link-no-bot-enabled message and nothing
        // is shown to the player.
        if (code == null) {
            player.sendMessage(plugin.getConfigManager().getMessage("link-no-bot-enabled"));
            return true;
        }

        // Expiry is shown in whole minutes by integer division: the default 300 seconds gives 5,
        // while 90 would show 1.
        long expiryMinutes = plugin.getConfigManager().getConfig().getLong("codes.link-expiry-seconds", 300) / 60;
        String msg = plugin.getConfigManager().getMessage("link-code-sent")
                .replace("{code}", code)
                .replace("{platform}", platformStr)
                .replace("{minutes}", String.valueOf(expiryMinutes));

        player.sendMessage(msg);

        return true;
    }

    private boolean handleCode(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("not-in-game"));
            return true;
        }

        Player player = (Player) sender;

        if (args.length < 2) {
            player.sendMessage(plugin.getConfigManager().getMessage("usage-code"));
            return true;
        }

        String code = args[1];

        // A code is only checked while the player has a login in progress; otherwise
        // no-pending-login is sent and the code is never looked at.
        if (!plugin.getAuthManager().isAuthenticating(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("no-pending-login"));
            return true;
        }

        boolean success = plugin.getAuthManager().verifyLoginCode(player, code);

        // Only success is reported here; a failed check sends nothing from this method.
        if (success) {
            player.sendMessage(plugin.getConfigManager().getMessage("login-success"));
        }

        return true;
    }

    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("authcodes.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        // Any exception during reload is caught: the sender gets reload-failed and the cause goes
        // to the server log.
        try {
            plugin.getConfigManager().reload();
            sender.sendMessage(plugin.getConfigManager().getMessage("reload-success"));
        } catch (Exception e) {
            sender.sendMessage(plugin.getConfigManager().getMessage("reload-failed"));
            plugin.getLogger().warning("Failed to reload config: " + e.getMessage());
        }

        return true;
    }

    private boolean handleUnlink(CommandSender sender, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("not-in-game"));
            return true;
        }

        Player player = (Player) sender;

        // A player still awaiting the login code cannot remove the link
        if (plugin.getAuthManager().isAuthenticating(player.getUniqueId())) {
            player.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        boolean success = plugin.getAuthManager().unlinkPlayer(player.getUniqueId().toString());

        // A false result means there was no link to remove, answered with unlink-not-linked.
        if (success) {
            player.sendMessage(plugin.getConfigManager().getMessage("unlink-self"));
        } else {
            player.sendMessage(plugin.getConfigManager().getMessage("unlink-not-linked"));
        }

        return true;
    }

    private boolean handleForceUnlink(CommandSender sender, String[] args) {
        if (!sender.hasPermission("authcodes.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(plugin.getConfigManager().getMessage("unlink-no-player"));
            return true;
        }

        String targetName = args[1];

        // An online match is used directly; a null here sends the name to the database lookup
        // below.
        Player target = Bukkit.getPlayer(targetName);

        // Offline players are looked up in the database by name
        if (target == null) {
            plugin.getDatabaseManager().getByUsername(targetName).thenAccept(playerData -> {
                if (playerData == null) {
                    sender.sendMessage(
                            plugin.getConfigManager().getMessage("unlink-failed").replace("{player}", targetName));
                    return;
                }

                boolean success = plugin.getAuthManager().unlinkPlayer(playerData.getUuid());

                if (success) {
                    sender.sendMessage(
                            plugin.getConfigManager().getMessage("unlink-success").replace("{player}", targetName));
                } else {
                    sender.sendMessage(
                            plugin.getConfigManager().getMessage("unlink-failed").replace("{player}", targetName));
                }
            });
            // Returns before the lookup finishes; the reply to the sender comes later from the
            // callback, with the name as typed in {player}.
            return true;
        }

        // Replies use the name as typed, not the player's exact name.
        boolean success = plugin.getAuthManager().unlinkPlayer(target.getUniqueId().toString());

        if (success) {
            sender.sendMessage(plugin.getConfigManager().getMessage("unlink-success").replace("{player}", targetName));
        } else {
            sender.sendMessage(plugin.getConfigManager().getMessage("unlink-failed").replace("{player}", targetName));
        }

        return true;
    }

    private boolean handleForceCode(CommandSender sender, String[] args) {
        if (!sender.hasPermission("authcodes.admin")) {
            sender.sendMessage(plugin.getConfigManager().getMessage("no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(plugin.getConfigManager().getMessage("forcecode-no-player"));
            return true;
        }

        String targetName = args[1];

        Player target = Bukkit.getPlayer(targetName);

        // Forcing a code needs the target online, since the new code is sent to them in chat.
        if (target == null) {
            sender.sendMessage(plugin.getConfigManager().getMessage("forcecode-player-offline")
                    .replace("{player}", targetName));
            return true;
        }

        // Targets that do not need authentication or have no linked account are refused before
        // their session is touched.
        if (!plugin.getAuthManager().requiresAuth(target)) {
            sender.sendMessage(plugin.getConfigManager().getMessage("forcecode-not-required")
                    .replace("{player}", targetName));
            return true;
        }

        // join() waits for the database lookup before the link check.
        PlayerData playerData = plugin.getDatabaseManager().getByUuid(target.getUniqueId().toString()).join();

        if (playerData == null || !playerData.isLinked()) {
            sender.sendMessage(
                    plugin.getConfigManager().getMessage("forcecode-not-linked").replace("{player}", targetName));
            return true;
        }

        // The target's session is removed first; if startLogin then returns null, the admin gets
        // forcecode-failed and the session stays removed.
        plugin.getAuthManager().removeSession(target.getUniqueId());

        String code = plugin.getAuthManager().startLogin(target);

        if (code == null) {
            sender.sendMessage(
                    plugin.getConfigManager().getMessage("forcecode-failed").replace("{player}", targetName));
            return true;
        }

        sender.sendMessage(plugin.getConfigManager().getMessage("forcecode-success").replace("{player}", targetName));

        // The code goes only to the target in chat; the admin gets a confirmation without it.
        String msg = plugin.getConfigManager().getMessage("login-code-sent").replace("{code}", code);
        target.sendMessage(msg);

        return true;
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(plugin.getConfigManager().getMessage("usage-authcodes"));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first argument, suggests sub-commands whose name starts with the typed text,
        // ignoring case. For example, "f" gives forceunlink and forcecode for an admin and nothing
        // for anyone else.
        if (args.length == 1) {
            List<String> completions = new ArrayList<>();
            String prefix = args[0].toLowerCase();

            for (String sub : SUBCOMMANDS) {
                if (sub.toLowerCase().startsWith(prefix)) {
                    if (sub.equals("reload") || sub.equals("forceunlink") || sub.equals("forcecode")) {
                        if (sender.hasPermission("authcodes.admin")) {
                            completions.add(sub);
                        }
                    } else {
                        completions.add(sub);
                    }
                }
            }

            return completions;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("link")) {
            return filterCompletions(PLATFORMS, args[1]);
        }

        // Player-name suggestions come only from online players and only for admins.
        if (args.length == 2 && (args[0].equalsIgnoreCase("forceunlink") || args[0].equalsIgnoreCase("forcecode"))
                && sender.hasPermission("authcodes.admin")) {
            String prefix = args[1].toLowerCase();
            return Bukkit.getOnlinePlayers().stream()
                    .map(OfflinePlayer::getName)
                    .filter(name -> name.toLowerCase().startsWith(prefix))
                    .collect(Collectors.toList());
        }

        // Returning an empty list rather than null keeps the server from offering its default
        // player-name suggestions.
        return new ArrayList<>();
    }

    private List<String> filterCompletions(List<String> options, String prefix) {
        // Case-insensitive prefix match: "DIS" keeps "discord", and an empty prefix keeps every
        // option.
        String lower = prefix.toLowerCase();
        return options.stream()
                .filter(s -> s.toLowerCase().startsWith(lower))
                .collect(Collectors.toList());
    }
}
