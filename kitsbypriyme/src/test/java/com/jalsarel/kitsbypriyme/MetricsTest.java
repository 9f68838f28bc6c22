/*
 * Checks that bStats writes plugins/bStats/config.yml only when metrics.bstats_id is set at
 * enable, and not again on a kit reload. The file's presence is the sign that bStats started. It
 * is deleted before the reload, so a second start during the reload would show as the file
 * reappearing.
 */
package com.jalsarel.kitsbypriyme;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: bStats started once per enable, when metrics.bstats_id is set. */
class MetricsTest {
    @TempDir Path dir;
    TestServer server;

    @AfterEach
    void stop() throws Exception { server.stop(); }

    @Test
    void bStatsStartsOncePerEnableOnlyWithAnId() throws Exception {
        Path bStats = dir.resolve("plugins/bStats/config.yml");
        server = TestServer.started(dir);
        assertFalse(Files.exists(bStats));
        server.stop();
        // config edits the config.yml that the first start left behind, so updates.enabled stays
        // false and only the bStats id is added.
        server.config("metrics.bstats_id", 12345).start();
        assertTrue(Files.exists(bStats));
        Files.delete(bStats);
        server.run("kit reload");
        assertFalse(Files.exists(bStats));
    }
}
