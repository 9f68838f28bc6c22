/*
 * Builds old-format kits.yml and cooldowns.json files in a fresh server folder for each case and
 * starts a server on them. It then checks the converted kits.yml, players' claims and cooldowns,
 * and the backup files under the plug-in's migrations folder. start writes the files and replaces
 * any running server, backups lists the backup names, and ids lists the kit ids. Tests read
 * kits.yml from disk only after stop.
 */
package com.jalsarel.kitsbypriyme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: migration of legacy and old kits.yml files and of cooldowns.json. */
class MigrationTest {
    /**
     * One current-format item entry: slot 3 holding two bread, stored as the Base64 of
     * serializeAsBytes. The schema cases expect it back as "3: BREAD x2".
     */
    static final List<?> BREAD = List.of(Map.of("slot", 3, "data", Base64.getEncoder().encodeToString(new ItemStack(Material.BREAD, 2).serializeAsBytes())));
    /**
     * Pairs read two at a time: an even index is a kit id, and the next entry is the colour placed
     * before _CANDLE.
     */
    static final String[] CANDLES = {"default", "LIGHT_GRAY", "vip", "ORANGE", "mvp", "MAGENTA", "legend", "PINK", "nomad", "PURPLE"};
    @TempDir Path dir;
    TestServer server;

    @AfterEach
    void stop() throws Exception { server.stop(); }

    /**
     * Legacy item encoding: Java serialization of the ItemStack, gzipped, then Base64. This
     * differs from BREAD's serializeAsBytes.
     */
    static String legacy(Material type) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes))) { out.writeObject(new ItemStack(type)); }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    /**
     * A cooldowns.json body giving the name-based id of "OfflinePlayer:bob" a cooldown on
     * kit:<kit>. The cooldown ends 600 000 ms (ten minutes) from now, so an imported entry still
     * blocks bob.
     */
    static String json(String kit) {
        return "{\"kit:" + kit + "\": {\"" + UUID.nameUUIDFromBytes("OfflinePlayer:bob".getBytes(StandardCharsets.UTF_8)) + "\": " + (System.currentTimeMillis() + 600_000) + "}}";
    }

    /**
     * Schema 0 leaves out schema-version, which is how these tests write a legacy file. The rest
     * are path/value pairs under kits., so ("starter.cooldown", 3600) sets kits.starter.cooldown.
     */
    static YamlConfiguration kits(int schema, Object... pathsAndValues) {
        YamlConfiguration yaml = new YamlConfiguration();
        if (schema > 0) yaml.set("schema-version", schema);
        for (int i = 0; i < pathsAndValues.length; i += 2) yaml.set("kits." + pathsAndValues[i], pathsAndValues[i + 1]);
        return yaml;
    }

    /**
     * Each name gets its own server folder, so one test can start several servers from scratch.
     * files holds name/contents pairs written next to kits.yml before the start, so migration sees
     * them at enable.
     */
    void start(String name, YamlConfiguration kits, String... files) throws Exception {
        if (server != null) server.stop();
        Path data = Files.createDirectories(dir.resolve(name + "/plugins/KitsByJalsarel"));
        kits.save(data.resolve("kits.yml").toFile());
        for (int i = 0; i < files.length; i += 2) Files.writeString(data.resolve(files[i]), files[i + 1]);
        server = TestServer.started(dir.resolve(name));
    }

    /**
     * Files.walk includes the migrations folder itself, so its name appears in the sorted list.
     * The result is "" when no migration ran.
     */
    String backups() throws Exception {
        if (!Files.exists(server.data("migrations"))) return "";
        try (Stream<Path> files = Files.walk(server.data("migrations"))) { return files.map(p -> p.getFileName().toString()).sorted().toList().toString(); }
    }

    List<String> ids() { return server.yaml("kits.yml").getConfigurationSection("kits").getKeys(false).stream().sorted().toList(); }

    @Test
    void legacyKitsAndCooldownsAreConvertedWithBackups() throws Exception {
        // The empty string between sword and bread keeps its place: the inventory check expects
        // slots 0 and 2, not 0 and 1.
        start("a", kits(0, "starter.permission", "kits.starter", "starter.cooldown", 3600,
                "starter.items", List.of(legacy(Material.IRON_SWORD), "", legacy(Material.BREAD))), "cooldowns.json", json("starter"));
        // bob has an imported cooldowns.json entry for starter, so his claim is refused with the
        // remaining time.
        String out = server.run("join alice", "perm alice kitsbyexample.claim.starter", "as alice kit starter", "inv alice",
                "join bob", "perm bob kitsbyexample.claim.starter", "as bob kit starter");
        assertTrue(out.contains("[alice] You claimed the kit starter."), out);
        assertTrue(out.contains("[alice inventory]\n  0: IRON_SWORD x1\n  2: BREAD x1\n"), out);
        assertTrue(out.contains("[bob] You can claim this kit again in "), out);
        assertTrue(backups().contains("cooldowns.json, kits.yml, migrations]"), backups());
        server.stop();
        // The legacy cooldown key comes back as cooldown_seconds with the same 3600.
        assertEquals(3600, server.yaml("kits.yml").getInt("kits.starter.cooldown_seconds"));
    }

    @Test
    void legacyLayoutWinsOverItemsAndUnknownValuesFallBack() throws Exception {
        // no_such_block matches no material, so it falls back to CHEST. Of the three layout keys
        // only 47 is a number holding a readable item, so items end up as slot 47 alone and the
        // legacy items list is ignored.
        start("a", kits(0, "guard.display.material", "no_such_block", "guard.items", List.of(legacy(Material.BREAD)),
                "guard.layout", Map.of("47", legacy(Material.DIAMOND_LEGGINGS), "x", legacy(Material.BREAD), "5", "not-base64")));
        server.stop();
        YamlConfiguration yaml = server.yaml("kits.yml");
        assertEquals("CHEST", yaml.getString("kits.guard.display.material"));
        assertEquals(List.of(47), yaml.getMapList("kits.guard.items").stream().map(m -> m.get("slot")).toList());
    }

    @Test
    void schemaOneAndTwoAreRewrittenAsThreeWithABackup() throws Exception {
        // Runs schema 2 and then 1, in folders s2 and s1. start stops the previous server first.
        for (int schema = 2; schema >= 1; schema--) {
            start("s" + schema, kits(schema, "food.permission", "", "food.items", BREAD));
            assertTrue(server.run("join alice", "as alice kit food", "inv alice").contains("  3: BREAD x2\n"), "schema " + schema);
            assertTrue(backups().contains("-kits-schema-" + schema + ".yml"), backups());
            server.stop();
            assertEquals(3, server.yaml("kits.yml").getInt("schema-version"));
        }
    }

    @Test
    void currentFilesAndAnExistingCooldownsYmlAreNotConverted() throws Exception {
        // For a schema-3 file with a cooldowns.yml already present, bob's cooldowns.json entry on
        // food is not imported, so he can claim. No migrations folder appears either.
        start("a", kits(3, "food.permission", "", "food.items", BREAD), "cooldowns.yml", "schema-version: 1\n", "cooldowns.json", json("food"));
        assertTrue(server.run("join bob", "as bob kit food").contains("[bob] You claimed the kit food."));
        assertEquals("", backups());
    }

    @Test
    void oldEmptyNightAndStarKitsAreReplacedByTheDefaults() throws Exception {
        // night and star carry only a permission and no items.
        YamlConfiguration demo = kits(3, "night.permission", "kitsbynomad.claim.night", "star.permission", "kitsbynomad.claim.star");
        start("a", demo);
        server.stop();
        assertEquals(List.of("default", "legend", "mvp", "nomad", "vip"), ids());
        assertTrue(backups().contains("-kits-old-default-layout.yml"), backups());
        // Once star holds an item, a fresh start in folder b leaves both kits as they are.
        demo.set("kits.star.items", BREAD);
        start("b", demo);
        server.stop();
        assertEquals(List.of("night", "star"), ids());
    }

    @Test
    void oldCandleLayoutIsCentredUnlessAnotherKitHoldsANewSlot() throws Exception {
        YamlConfiguration old = kits(3);
        // i = 0, 2, 4, 6, 8 puts the five candle kits at slots 13 to 17.
        for (int i = 0; i < CANDLES.length; i += 2) old.set("kits." + CANDLES[i] + ".display", Map.of("slot", 13 + i / 2, "material", CANDLES[i + 1] + "_CANDLE"));
        for (int shift = 0; shift <= 2; shift += 2) {
            start("c" + shift, old);
            server.stop();
            // With shift 0 they are expected at 11 to 15, which is centred. With shift 2 they are
            // expected at 13 to 17, which is unchanged.
            for (int i = 0; i < CANDLES.length; i += 2) assertEquals(11 + shift + i / 2, server.yaml("kits.yml").getInt("kits." + CANDLES[i] + ".display.slot"));
            assertEquals(shift == 0, backups().contains("-kits-center-default-candles.yml"), backups());
            // Kit extra at slot 12 takes one of the centred slots 11 to 15, so the second pass
            // must not move the candles or write a backup.
            old.set("kits.extra.display.slot", 12);
        }
    }
}
