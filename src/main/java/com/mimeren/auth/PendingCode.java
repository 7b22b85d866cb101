package com.mimeren.auth;

/**
 * A six-digit code waiting to be entered: the platform it is for, the player it was made for and
 * the time it expires.
 */
public class PendingCode {

    public enum Platform {
        TELEGRAM, DISCORD
    }

    private final String code;
    private final Platform platform;
    /**
     * The player's name when the code was made, used to find them online.
     */
    private final String username;
    private final long expiresAt;

    public PendingCode(String code, Platform platform, String username, long expiresAt) {
        this.code = code;
        this.platform = platform;
        this.username = username;
        this.expiresAt = expiresAt;
    }

    public String getCode() {
        return code;
    }

    public Platform getPlatform() {
        return platform;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The check is strictly before: at expiresAt itself the code is already invalid.
     */
    public boolean isValid() {
        return System.currentTimeMillis() < expiresAt;
    }
}
