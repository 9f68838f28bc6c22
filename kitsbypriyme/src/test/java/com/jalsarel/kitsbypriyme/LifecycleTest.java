/*
 * Tests start, reload and stop: the first start writes config.yml, kits.yml and cooldowns.yml with
 * their versions, an older config is upgraded, reload needs permission and picks up changed
 * messages, and cooldowns survive a restart. Each test starts in an empty temporary folder except
 * the upgrade test, which writes its config first.
 */
package com.jalsarel.kitsbypriyme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1, 6 and 14: enable and disable, /kit reload, cooldowns kept in cooldowns.yml. */
class LifecycleTest {
    @TempDir Path dir;
    TestServer server;

    @AfterEach
    void stop() throws Exception { server.stop(); }

    @Test
    void firstStartWritesDefaultsRegistersKitAndDisableSaves() throws Exception {
        server = new TestServer(dir).start();
        assertEquals(3, server.yaml("config.yml").getInt("config_version"));
        assertEquals(List.of("default", "legend", "mvp", "nomad", "vip"), server.yaml("kits.yml").getConfigurationSection("kits").getKeys(false).stream().sorted().toList());
        assertEquals(1, server.yaml("cooldowns.yml").getInt("schema-version"));
        assertTrue(server.run("join alice op", "as alice kit reload").contains("[alice] KitsByJalsarel reloaded."));
        // Deleting kits.yml while running and then stopping shows that the kits are written on
        // disable, not only on first start.
        Files.delete(server.data("kits.yml"));
        server.stop();
        assertTrue(server.yaml("kits.yml").contains("kits.vip.display.slot"));
    }

    @Test
    void oldConfigIsUpgradedKeepingChangedValues() throws Exception {
        // An old config without config_version: the title, row count and lore are replaced by the
        // new values, the changed claim sound is kept, and the new sounds.admin key is added.
        YamlConfiguration old = new YamlConfiguration();
        old.set("gui.title", "<dark_gray>Server Kits");
        old.set("gui.size_rows", 4);
        old.set("gui.lore_template", List.of("<aqua>{kit}", "{action}"));
        old.set("sounds.claim", "block.note_block.pling");
        old.save(dir.resolve("plugins/KitsByJalsarel/config.yml").toFile());
        server = new TestServer(dir).config("updates.enabled", false).start();
        YamlConfiguration upgraded = server.yaml("config.yml");
        assertEquals(3, upgraded.getInt("config_version"));
        assertEquals("<gray>Kits", upgraded.getString("gui.title"));
        assertEquals(3, upgraded.getInt("gui.size_rows"));
        assertEquals(List.of("{action}"), upgraded.getStringList("gui.lore_template"));
        assertEquals("block.note_block.pling", upgraded.getString("sounds.claim"));
        assertEquals("ui.button.click", upgraded.getString("sounds.admin"));
    }

    @Test
    void reloadNeedsItsPermissionAndRereadsConfig() throws Exception {
        server = TestServer.started(dir);
        assertTrue(server.run("join bob", "as bob kit reload").contains("[bob] You don't have permission to do that."));
        // Only the config changes; the reload makes the new message show, without its colour tag.
        server.config("messages.reload", "<green>Fresh.");
        assertTrue(server.run("kit reload").contains("[console] Fresh."));
    }

    @Test
    void cooldownsSurviveARestartAndExpiredOnesAreDropped() throws Exception {
        server = TestServer.started(dir);
        server.run("join admin op", "give admin bread 3", "as admin kit admin create food 1h 1", "kit admin permission food none",
                "join alice", "as alice kit food");
        server.stop();
        YamlConfiguration cooldowns = server.yaml("cooldowns.yml");
        // The only player key is the one who claimed food.
        String alice = cooldowns.getConfigurationSection("players").getKeys(false).iterator().next();
        // Adds by hand a cooldown that ended a second ago; after the restart it is dropped when
        // saving, while food's survives.
        cooldowns.set("players." + alice + ".gone", System.currentTimeMillis() - 1000);
        cooldowns.save(server.data("cooldowns.yml").toFile());
        server.start();
        assertTrue(server.run("join alice", "as alice kit food").contains("[alice] You can claim this kit again in "));
        server.stop();
        assertFalse(server.yaml("cooldowns.yml").contains("players." + alice + ".gone"));
    }
}
