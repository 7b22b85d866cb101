/*
 * Contract each chat bot back end implements: start, send direct messages, report status and
 * platform, stop.
 */
package com.mimeren.bots;

public interface BotManager {

    void initialize(String botToken);

    void sendMessage(String chatId, String message);

    void sendMessage(long chatId, String message);

    void shutdown();

    boolean isEnabled();

    String getPlatform();
}
