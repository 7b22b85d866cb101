package com.mimeren.database;

/**
 * One row of the players table; the account is linked while it holds a Discord ID.
 */
public class PlayerData {

    private final String uuid;
    private final String username;
    private final String discordId;

    public PlayerData(String uuid, String username, String discordId) {
        this.uuid = uuid;
        this.username = username;
        this.discordId = discordId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public String getDiscordId() {
        return discordId;
    }

    public boolean isLinked() {
        // unlink sets discord_id to NULL and keeps the row, so a row can exist while unlinked.
        return discordId != null;
    }
}
