package com.mimeren.database;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * SQLite store of players and their linked Discord IDs. Lookups run off the caller's thread and
 * writes on it; one connection is shared, so every statement holds its lock.
 */
public class DatabaseManager {

    /**
     * Shared by all threads; every use is inside synchronized (connection).
     */
    private final Connection connection;

    public DatabaseManager(File file) {
        try {
            // The server's class loader does not see the plugin's driver, so it registers it itself.
            Class.forName("org.sqlite.JDBC");
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getPath());
            try (Statement statement = connection.createStatement()) {
                // uuid is the primary key, so each player has at most one row.
                statement.execute("CREATE TABLE IF NOT EXISTS players "
                        + "(uuid TEXT PRIMARY KEY, username TEXT, discord_id TEXT)");
            }
        } catch (ClassNotFoundException | SQLException e) {
            throw new IllegalStateException("Could not open the database " + file, e);
        }
    }

    public CompletableFuture<PlayerData> getByUuid(String uuid) {
        return find("uuid", uuid);
    }

    public CompletableFuture<PlayerData> getByUsername(String username) {
        return find("username", username);
    }

    public CompletableFuture<PlayerData> getByDiscordId(String discordId) {
        return find("discord_id", discordId);
    }

    /**
     * Callers unlink from the returned future's callbacks; since writes run on the calling thread,
     * no write ever waits on the pool thread that completes a lookup.
     */
    private CompletableFuture<PlayerData> find(String column, String value) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (connection) {
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT uuid, username, discord_id FROM players WHERE " + column + " = ?")) {
                    statement.setString(1, value);
                    ResultSet result = statement.executeQuery();
                    // Only the first row is read; a username or Discord ID held by several rows
                    // gives one of them.
                    return result.next()
                            ? new PlayerData(result.getString(1), result.getString(2), result.getString(3))
                            : null;
                } catch (SQLException e) {
                    // join() rethrows this as CompletionException, which also happens after
                    // close().
                    throw new CompletionException(e);
                }
            }
        });
    }

    public void link(String uuid, String username, String discordId) {
        // This replaces the whole row for the uuid, so username and Discord ID are both rewritten.
        update("INSERT OR REPLACE INTO players (uuid, username, discord_id) VALUES (?, ?, ?)",
                uuid, username, discordId);
    }

    /** Returns false when the player has no linked account. */
    public boolean unlink(String uuid) {
        // The row stays with a NULL ID; only a linked row counts, so a second unlink returns
        // false.
        return update("UPDATE players SET discord_id = NULL WHERE uuid = ? AND discord_id IS NOT NULL", uuid) > 0;
    }

    private int update(String sql, String... values) {
        synchronized (connection) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (int i = 0; i < values.length; i++) {
                    statement.setString(i + 1, values[i]);
                }
                return statement.executeUpdate();
            } catch (SQLException e) {
                // Write errors reach the caller unchecked, on its own thread.
                throw new IllegalStateException("Database write failed", e);
            }
        }
    }

    public void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException("Could not close the database", e);
        }
    }
}
