package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for a player: an offline-mode UUID from the name, messages printed as "[NAME] text", and
 * every permission for an operator. Operators are kept by name, like a server's operator list.
 */
public class Player implements CommandSender, OfflinePlayer {

    private static final Set<String> OPERATORS = ConcurrentHashMap.newKeySet();

    private final String name;
    private final UUID uniqueId;

    public Player(String name) {
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public boolean isOnline() {
        return Bukkit.getPlayer(name) == this;
    }

    public void setOp(boolean op) {
        if (op) {
            OPERATORS.add(name.toLowerCase());
        } else {
            OPERATORS.remove(name.toLowerCase());
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        // Ignores the permission: operators get all, though Bukkit withholds ones defaulting to
        // false.
        return OPERATORS.contains(name.toLowerCase());
    }

    @Override
    public void sendMessage(String message) {
        System.out.println("[" + name + "] " + message);
    }
}
