/*
 * Shows each player at most one countdown boss bar, either for linking (300 seconds, yellow) or
 * for entering a login code (60 seconds, blue), and removes it when time runs out, when the player
 * goes offline, or on removeBar or removeAll. The two show methods first clear any existing bar
 * and then hand off to startTimer, which creates the bar and a once-per-second task. Both are
 * stored in maps keyed by player UUID so removeBar can find and stop them later.
 */
package com.mimeren.bossbar;

import com.mimeren.AuthCodesPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class BossBarManager {

    private final AuthCodesPlugin plugin;
    /**
     * Bar and timer for the same player sit in separate maps under the same UUID; removeBar clears
     * both entries together.
     */
    private final Map<UUID, BossBar> activeBars = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitRunnable> activeTimers = new ConcurrentHashMap<>();

    private static final int LINK_DURATION_SECONDS = 300;
    private static final int LOGIN_DURATION_SECONDS = 60;

    public BossBarManager(AuthCodesPlugin plugin) {
        this.plugin = plugin;
    }

    public void showLinkBar(Player player) {
        // Clearing first keeps one bar per player; otherwise the old timer would keep ticking on a
        // bar that the map no longer holds.
        removeBar(player);

        String baseMessage = plugin.getConfigManager().getMessage("bossbar-link");
        if (baseMessage == null || baseMessage.isEmpty()) {
            baseMessage = "Link your bot to play!";
        }

        startTimer(player, baseMessage, BarColor.YELLOW, LINK_DURATION_SECONDS);
    }

    public void showLoginBar(Player player) {
        removeBar(player);

        String baseMessage = plugin.getConfigManager().getMessage("bossbar-login");
        if (baseMessage == null || baseMessage.isEmpty()) {
            baseMessage = "Enter your 2FA code!";
        }

        startTimer(player, baseMessage, BarColor.BLUE, LOGIN_DURATION_SECONDS);
    }

    private void startTimer(Player player, String baseMessage, BarColor color, int totalSeconds) {
        // Boss bar titles are shown without legacy color codes
        String cleanMessage = baseMessage.replaceAll("\u00A7[0-9a-fk-orA-FK-OR]", "")
                .replaceAll("&[0-9a-fk-orA-FK-OR]", "");

        // Title example: "Enter your 2FA code! | Time left: 01:00" for a 60 second login bar.
        BossBar bar = Bukkit.createBossBar(cleanMessage + " | Time left: " + formatTime(totalSeconds), color, BarStyle.SOLID);
        bar.addPlayer(player);
        bar.setProgress(1.0);

        activeBars.put(player.getUniqueId(), bar);

        BukkitRunnable timer = new BukkitRunnable() {
            // Counts down from totalSeconds, and the first tick after one second still shows the
            // full time. Ticks show totalSeconds down to 1, and the next tick sees zero and
            // removes the bar.
            int remaining = totalSeconds;

            @Override
            public void run() {
                if (!player.isOnline() || remaining <= 0) {
                    // removeBar drops both map entries and cancels this task; the direct cancel()
                    // still stops it even if its map entry is already gone.
                    removeBar(player);
                    cancel();
                    return;
                }

                // Example: with 300 total and 150 remaining, progress is 0.5; remaining is above
                // zero and never exceeds totalSeconds here, so the value stays in the 0 to 1
                // range.
                double progress = (double) remaining / totalSeconds;
                bar.setProgress(progress);
                bar.setTitle(cleanMessage + " | Time left: " + formatTime(remaining));

                remaining--;
            }
        };

        // 20 ticks is one second at the normal server tick rate, used for both the first delay and
        // the period.
        timer.runTaskTimer(plugin, 20L, 20L);
        activeTimers.put(player.getUniqueId(), timer);
    }

    private String formatTime(int seconds) {
        int mins = seconds / 60;
        int secs = seconds % 60;
        // Example: 75 seconds gives "01:15" and 300 gives "05:00".
        return String.format("%02d:%02d", mins, secs);
    }

    public void removeBar(Player player) {
        UUID uuid = player.getUniqueId();

        BossBar bar = activeBars.remove(uuid);
        if (bar != null) {
            bar.removeAll();
        }

        BukkitRunnable timer = activeTimers.remove(uuid);
        if (timer != null) {
            timer.cancel();
        }
    }

    public void removeAll() {
        // Cancels every timer and hides every bar directly, without going through removeBar, then
        // empties both maps.
        for (BukkitRunnable timer : activeTimers.values()) {
            timer.cancel();
        }
        activeTimers.clear();

        for (BossBar bar : activeBars.values()) {
            bar.removeAll();
        }
        activeBars.clear();
    }
}
