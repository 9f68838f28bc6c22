package com.jalsarel.kitsbypriyme.storage;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Writes YAML snapshots. Background writes run one at a time on a single thread, so they land in
 * the order they were asked for.
 */
public final class StorageService {
    private final JavaPlugin plugin;
    private final ExecutorService writer = Executors.newSingleThreadExecutor(task -> new Thread(task, "KitsByJalsarel storage"));

    public StorageService(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** The snapshot must not change after this call. */
    public void saveYamlAsync(Path path, YamlConfiguration yaml) { writer.execute(() -> saveYamlNow(path, yaml)); }

    public void saveYamlNow(Path path, YamlConfiguration yaml) {
        try {
            yaml.save(path.toFile());
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not save " + path.getFileName() + ": " + exception.getMessage());
        }
    }

    /** Queued writes finish first; saveYamlNow still works afterwards. */
    public void shutdown(Duration timeout) {
        writer.shutdown();
        try {
            if (!writer.awaitTermination(timeout.toMillis(), TimeUnit.MILLISECONDS)) plugin.getLogger().warning("Pending saves did not finish in time.");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }
}
