package com.jalsarel.kitsbypriyme.metrics;

import org.bstats.bukkit.Metrics;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts bStats once per enable, under the id in metrics.bstats_id; an id of 0 keeps it off.
 */
public final class BStatsService {
    private final JavaPlugin plugin;
    private Metrics metrics;

    public BStatsService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        int id = plugin.getConfig().getInt("metrics.bstats_id", 0);
        if (metrics == null && id != 0) metrics = new Metrics(plugin, id);
    }
}
