/*
 * Polls the Modrinth version API for the configured project and, when an operator joins, tells
 * them if the highest listed version is newer than the running one. start resets state, builds an
 * HTTP client, runs one check immediately and schedules repeats off the main thread; stop cancels
 * the repeat. A generation counter, bumped by both start and stop, lets the completions of older
 * checks be ignored. The checking flag keeps at most one request in flight, and the join handler
 * reads whatever result the last check stored.
 */
package com.jalsarel.kitsbypriyme.update;

import com.jalsarel.kitsbypriyme.config.MessageService;
import com.jalsarel.kitsbypriyme.config.PluginConfig;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/** Checks Modrinth for newer versions and notifies operators on join. */
public final class UpdateService implements Listener {

    /**
     * Pulls every version_number string out of the response by pattern rather than parsing the
     * whole JSON.
     */
    private static final Pattern VERSION_NUMBER = Pattern
        .compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");

    private final JavaPlugin plugin;
    private final MessageService messages;
    /**
     * Set while a request runs; any check started during that time returns at once.
     */
    private final AtomicBoolean checking =
        new AtomicBoolean(false);

    private BukkitTask repeatingTask;
    private PluginConfig config;
    private HttpClient client;
    /**
     * Written from the async completion and read on the main thread when notifying, hence
     * volatile.
     */
    private volatile UpdateResult latest;
    /**
     * Each check remembers the value it saw and drops its result if this value has changed since.
     */
    private volatile long generation;

    public UpdateService(JavaPlugin plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public void start(PluginConfig config) {
        // Calling stop first cancels any earlier timer and invalidates running checks before the
        // config and client are replaced.
        stop();
        this.config = config;
        this.latest = null;
        this.client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(config.updateTimeoutSeconds()))
            .build();
        generation++;
        if (!config.updatesEnabled() || config.modrinthProject() == null || config.modrinthProject().isBlank()) return;
        checkNow();
        // Converts minutes to server ticks at 20 per second, with a floor of five minutes; e.g. a
        // configured 60 gives 72000 ticks and 2 is raised to 6000.
        long interval = Math.max(5L, config.updateCheckIntervalMinutes()) * 60L * 20L;
        repeatingTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::checkNow, interval, interval);
    }

    public void stop() {
        if (repeatingTask != null) {
            repeatingTask.cancel();
            repeatingTask = null;
        }
        generation++;
        checking.set(false);
    }

    public void checkNow() {
        // compareAndSet lets only one caller through while a check is running.
        if (!checking.compareAndSet(false, true)) return;
        long checkGeneration = generation;
        PluginConfig checkConfig = config;
        HttpClient checkClient = client;
        // Before the first start there is no config or client, so the flag is released and nothing
        // is fetched.
        if (checkConfig == null || checkClient == null) {
            checking.set(false);
            return;
        }
        CompletableFuture
            .supplyAsync(() -> fetchLatest(checkConfig, checkClient))
            .whenComplete((result, error) -> {
                // Results from a check started before the last start/stop are discarded.
                if (checkGeneration != generation) return;
                checking.set(false);
                // An exception escaping fetchLatest is logged, and latest keeps its previous
                // value.
                if (error != null) {
                    plugin.getLogger().warning("Modrinth update check failed: " + error.getMessage());
                    return;
                }
                // An empty result, such as from a non-200 response, clears any version found
                // earlier.
                latest = result.orElse(null);
            });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        if (config == null || !config.notifyOpsOnJoin() || !event.getPlayer().isOp()) return;
        // Notification runs 40 ticks later (about two seconds) on the main thread and is skipped
        // if the player has gone offline by then.
        Bukkit.getScheduler().runTaskLater(plugin, () -> notifyIfNeeded(event.getPlayer()), 40L);
    }

    private void notifyIfNeeded(Player player) {
        UpdateResult result = latest;
        if (result == null || !player.isOnline()) return;
        String current = plugin.getPluginMeta().getVersion();
        // Only a strictly higher latest version sends a message; an equal or older one stays
        // silent.
        if (VersionComparator.compare(result.version(), current) <= 0) return;
        messages.send(player, "update_available", Map.of(
            "latest", result.version(),
            "current", current,
            "url", result.url()
        ));
    }

    /**
     * Network failures and non-200 statuses are logged and become empty results; an interrupt
     * restores the thread's interrupt flag before returning empty.
     */
    private Optional<UpdateResult> fetchLatest(PluginConfig checkConfig, HttpClient checkClient) {
        URI uri = buildUri(checkConfig);
        HttpRequest request = HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(checkConfig.updateTimeoutSeconds()))
            .header("User-Agent", "KitsByJalsarel/" + plugin.getPluginMeta().getVersion()
                + " (Modrinth update checker)")
            .GET()
            .build();
        try {
            HttpResponse<String> response = checkClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                plugin.getLogger().warning("Modrinth returned HTTP " + response.statusCode() + " for " + uri);
                return Optional.empty();
            }
            return latestVersion(response.body()).map(version -> new UpdateResult(version,
                "https://modrinth.com/plugin/" + checkConfig.modrinthProject()));
        } catch (IOException exception) {
            plugin.getLogger().warning("Could not reach Modrinth: " + exception.getMessage());
            return Optional.empty();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    private URI buildUri(PluginConfig checkConfig) {
        StringBuilder query = new StringBuilder();
        // Without configured loaders, the query filters by paper, spigot and bukkit; game versions
        // are added only when some are configured.
        appendJsonArray(query, "loaders", checkConfig.updateLoaders().isEmpty()
            ? List.of("paper", "spigot", "bukkit") : checkConfig.updateLoaders());
        appendJsonArray(query, "game_versions", checkConfig.updateGameVersions());
        // Nothing when both filters are empty.
        String querySuffix = query.isEmpty() ? "" : "?" + query;
        return URI.create(checkConfig.updateApiUrl() + "/project/"
            + URLEncoder.encode(checkConfig.modrinthProject(), StandardCharsets.UTF_8)
            + "/version"
            + querySuffix);
    }

    /**
     * Each filter is a JSON array of quoted strings, URL-encoded as one query value, with &
     * between filters. For example, paper and spigot give
     * loaders=%5B%22paper%22%2C%22spigot%22%5D. Blank entries are dropped, but a list of only
     * blanks still adds an empty array.
     */
    private void appendJsonArray(StringBuilder query, String key, List<String> values) {
        if (values == null || values.isEmpty()) return;
        if (!query.isEmpty()) query.append('&');
        List<String> quoted = new ArrayList<>();
        for (String value : values) if (value != null && !value.isBlank()) quoted.add("\"" + value + "\"");
        query.append(key).append('=').append(URLEncoder.encode("[" + String.join(",", quoted) + "]",
            StandardCharsets.UTF_8));
    }

    private Optional<String> latestVersion(String json) {
        List<String> versions = new ArrayList<>();
        Matcher matcher = VERSION_NUMBER.matcher(json);
        while (matcher.find()) versions.add(matcher.group(1));
        // The highest version by VersionComparator wins, whatever order the response lists them
        // in; no match gives empty.
        return versions.stream().max(Comparator.nullsLast(VersionComparator::compare));
    }

    /**
     * Holds the version string and the project page link used in the join notification.
     */
    private record UpdateResult(String version, String url) {}
}
