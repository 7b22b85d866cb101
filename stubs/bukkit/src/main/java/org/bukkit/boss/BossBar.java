package org.bukkit.boss;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

/**
 * Stand-in for a boss bar: prints to the console when it is shown, every tenth title change while
 * it counts down, and when it is removed.
 */
public class BossBar {

    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final BarColor color;
    private String title;
    private int changes;

    public BossBar(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    public void addPlayer(Player player) {
        players.add(player);
        show("shown");
    }

    /**
     * This does nothing here; Bukkit's bar shows the progress.
     */
    public void setProgress(double progress) {
    }

    public void setTitle(String title) {
        this.title = title;
        if (++changes % 10 == 0) {
            show("now");
        }
    }

    public void removeAll() {
        show("removed");
        players.clear();
    }

    private void show(String what) {
        for (Player player : players) {
            System.out.printf("[%s] boss bar %s: %s (%s)%n", player.getName(), what, title, color);
        }
    }
}
