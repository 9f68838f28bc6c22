/*
 * Tests keeping cooldowns in a MariaDB table, kit_cooldowns, instead of cooldowns.yml, connecting
 * with settings from the environment or their defaults. The server gets the database settings at
 * start, and a direct JDBC connection counts rows to check what it wrote. The table lives outside
 * the temporary folder and keeps rows between runs, so kit ids carry a db prefix and their rows
 * are deleted first.
 */
package com.jalsarel.kitsbypriyme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 15: cooldowns in MariaDB, the server that .ci/run starts or the one the KITS_DB_* variables name. */
class DatabaseTest {
    static final String HOST = env("KITS_DB_HOST", "localhost"), PORT = env("KITS_DB_PORT", "3306"), NAME = env("KITS_DB_NAME", "kits_test");
    static final String USER = env("KITS_DB_USER", "kits"), PASSWORD = env("KITS_DB_PASSWORD", "kits");
    /**
     * Offline-mode servers derive a player's UUID from "OfflinePlayer:" plus the name, so this
     * matches the key alice is saved under.
     */
    static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:alice".getBytes());

    @TempDir Path dir;
    TestServer server;

    @AfterEach
    void stop() throws Exception { server.stop(); }

    static String env(String name, String fallback) { return System.getenv().getOrDefault(name, fallback); }

    /**
     * The port is a string so a test can pass an unreachable one; it is parsed to an int for the
     * config.
     */
    TestServer start(String port) throws Exception {
        return TestServer.started(dir, "database.enabled", true, "database.host", HOST, "database.port", Integer.parseInt(port),
                "database.database", NAME, "database.username", USER, "database.password", PASSWORD);
    }

    /**
     * Binds each value as a string in order; a statement without a result set returns its update
     * count, otherwise the first column of the first row, such as a COUNT(*).
     */
    int sql(String statement, String... values) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://" + HOST + ":" + PORT + "/" + NAME, USER, PASSWORD);
             PreparedStatement prepared = connection.prepareStatement(statement)) {
            for (int i = 0; i < values.length; i++) prepared.setString(i + 1, values[i]);
            if (!prepared.execute()) return prepared.getUpdateCount();
            try (ResultSet result = prepared.getResultSet()) { result.next(); return result.getInt(1); }
        }
    }

    int rows(String kit) throws Exception { return sql("SELECT COUNT(*) FROM kit_cooldowns WHERE uuid = ? AND kit_id = ?", ALICE.toString(), kit); }

    @Test
    void claimsWriteRowsThatJoinsLoadAndKitChangesMove() throws Exception {
        server = start(PORT);
        // Clears rows left by earlier runs so the counts start from zero.
        sql("DELETE FROM kit_cooldowns WHERE kit_id IN (?, ?, ?)", "dbfood", "dbmeal", "dbsnack");
        server.run("join admin op", "give admin bread 2", "as admin kit admin create dbfood 1h 1", "kit admin permission dbfood none", "kit admin clone dbfood dbsnack");
        // The wait gives the server time before the row is counted.
        assertTrue(server.run("join alice", "as alice kit dbfood", "wait 20").contains("[alice] You claimed the kit dbfood."));
        assertEquals(1, rows("dbfood"));
        // With the database on, no cooldown file is created.
        assertFalse(Files.exists(server.data("cooldowns.yml")));
        // Rejoining loads the cooldown back from the table.
        assertTrue(server.run("quit alice", "join alice", "wait 20", "as alice kit dbfood").contains("[alice] You can claim this kit again in"));
        server.restart();
        String rejoin = server.run("join alice", "as alice kit dbsnack", "wait 20", "as alice kit dbsnack", "as alice kit dbfood");
        assertTrue(rejoin.contains("[alice] You claimed the kit dbsnack."));
        // The clone dbsnack is claimable once, then both it and dbfood report a wait, giving two
        // pieces past the first.
        assertEquals(2, rejoin.split("\\[alice\\] You can claim this kit again in").length - 1);
        server.run("kit admin rename dbfood dbmeal", "wait 20");
        // Renaming moves the row to the new id.
        assertEquals(0, rows("dbfood"));
        assertEquals(1, rows("dbmeal"));
        server.run("kit admin delete dbmeal confirm", "wait 20");
        // Deleting the kit removes its row.
        assertEquals(0, rows("dbmeal"));
    }

    @Test
    void anUnreachableDatabaseLeavesCooldownsInTheFileAndReachingItLaterKeepsThem() throws Exception {
        // Port 1 has no database, so the claim's cooldown goes to the file instead.
        server = start("1");
        server.run("join admin op", "give admin bread 2", "as admin kit admin create food 1h 1", "kit admin permission food none", "join alice", "as alice kit food");
        // Reaching the database after a reload and then quitting must not lose that entry, which
        // is checked in the file after stopping.
        server.config("database.port", Integer.parseInt(PORT)).run("kit reload", "quit alice");
        server.stop();
        assertTrue(server.yaml("cooldowns.yml").contains("players." + ALICE + ".food"));
    }
}
