/*
 * Serves a versions.txt through ModrinthStandIn on a free port and points updates.api_url at it.
 * An operator and a plain player then join, and the test waits before checking that only the
 * operator is told of a newer matching version. In the cases, each line of versions.txt gives
 * project, version, loaders and game version.
 */
package com.jalsarel.kitsbypriyme;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ModrinthStandIn;

/** Job 17: a newer version on the Modrinth stand-in told to operators who join. */
class UpdateTest {
    @TempDir Path dir;
    TestServer server;
    HttpServer modrinth;

    @AfterEach
    void stop() throws Exception {
        server.stop();
        modrinth.stop(0);
    }

    String joinWhileServing(String versions) throws Exception {
        Files.writeString(dir.resolve("versions.txt"), versions);
        // Port 0 lets the system pick a free port, which getAddress reads back for api_url.
        modrinth = ModrinthStandIn.start(0, dir.resolve("versions.txt"));
        server = TestServer.started(dir, "updates.enabled", true, "updates.game_versions", List.of("1.21"),
                "updates.api_url", "http://localhost:" + modrinth.getAddress().getPort() + "/v2");
        return server.run("join alice op", "join bob", "wait 45");
    }

    @Test
    void anOperatorIsToldOfTheNewestVersion() throws Exception {
        // 1.10.0 must rank above 1.9.2 as numbers, though it sorts below it as text. It also lists
        // paper and matches game version 1.21.
        String out = joinWhileServing("kitsbyexample 1.9.2 paper 1.21\nkitsbyexample 1.10.0 paper,spigot 1.21\n");
        assertTrue(out.contains("[alice] KitsByJalsarel 1.10.0 is out (you run 1.0.0): https://modrinth.com/plugin/kitsbyexample"));
        assertFalse(out.contains("[bob] KitsByJalsarel"));
    }

    @Test
    void nobodyIsToldOfAVersionNotNewerOrForAnotherLoaderOrGame() throws Exception {
        // Each line fails one rule: 1.0.0 equals the running version, 2.0.0 is fabric only, and
        // 3.0.0 is for 1.20.4.
        String out = joinWhileServing("kitsbyexample 1.0.0 paper 1.21\nkitsbyexample 2.0.0 fabric 1.21\nkitsbyexample 3.0.0 paper 1.20.4\n");
        assertFalse(out.contains("is out"));
    }
}
