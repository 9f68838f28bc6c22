/*
 * Checks each /kit admin subcommand by the chat lines it prints and by the values it writes to
 * kits.yml. Each test starts its own server in a fresh temporary folder, so the stock kits (vip,
 * mvp, default and the rest) start out the same every time. The helpers shape the output: run
 * splits it into lines, console prefixes each subcommand and strips the console tag, and saved
 * stops the server before reading the kits file.
 */
package com.jalsarel.kitsbypriyme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9 to 13: /kit admin create, delete, rename and clone, the admin setters, tab completion of /kit. */
class AdminCommandTest {
    /**
     * Expected replies shared by several tests; NOPE is the reply for "nope", the id used
     * throughout as a kit that does not exist.
     */
    static final String NAME = "A kit name has 1 to 32 letters, digits, - or _.", NUMBER = "That is not a valid number.", NOPE = "Unknown kit: nope";
    @TempDir Path dir;
    /**
     * Set inside each test rather than in a setup method, because some tests need extra setup
     * first; the after-each stop expects every test to have assigned it.
     */
    TestServer server;

    @AfterEach
    void stop() throws Exception { server.stop(); }

    /**
     * Splits the combined output of all given lines into single lines, so a whole reply sequence
     * can be compared in order.
     */
    private List<String> run(String... lines) throws Exception { return server.run(lines).lines().toList(); }

    private List<String> console(String... subcommands) throws Exception {
        // Prepends "kit admin " so each subcommand runs from the console, then strips "[console]
        // "; for example "rarity vip 4" runs as "kit admin rarity vip 4" and its reply becomes
        // "Updated the kit vip.".
        return run(Stream.of(subcommands).map(line -> "kit admin " + line).toArray(String[]::new)).stream().map(line -> line.replace("[console] ", "")).toList();
    }

    private List<Object> saved(String... paths) throws Exception {
        // Stopping is what writes the kits to disk, so this helper belongs at the end of a test.
        server.stop();
        YamlConfiguration kits = server.yaml("kits.yml");
        // Each path is read under "kits.", so "sword.display.slot" reads kits.sword.display.slot;
        // a missing path gives null, which is how removed kits are checked.
        return Stream.of(paths).map(path -> kits.get("kits." + path)).toList();
    }

    /**
     * Shared setup: an op makes the one-hour kit food from three bread, opens it to everyone with
     * permission none, and a plain player claims it, so a cooldown exists to delete, rename or
     * clone.
     */
    private void aliceClaimsFood() throws Exception {
        server = TestServer.started(dir);
        server.run("join admin op", "give admin bread 3", "as admin kit admin create food 1h 1", "kit admin permission food none", "join alice", "as alice kit food");
    }

    @Test
    void createMakesAKitFromTheAdminsInventory() throws Exception {
        server = TestServer.started(dir);
        // The helmet goes into slot 39, which the inventory dump reports as head; the name Sword
        // is stored as sword, and 1h30m becomes 5400 seconds.
        String out = server.run("join admin op", "give admin diamond_sword", "give admin diamond_helmet 1 39", "as admin kit admin create Sword 1h30m 3",
                "join bob", "perm bob kitsbyexample.claim.sword", "as bob kit sword", "inv bob");
        assertTrue(out.contains("[admin] Created the kit sword from your inventory."));
        assertTrue(out.endsWith("[bob inventory]\n  0: DIAMOND_SWORD x1\n  head: DIAMOND_HELMET x1\n"));
        // The new kit also gets display slot 10, the permission kitsbyexample.claim.<id> and, as
        // its material, the sword.
        assertEquals(List.of(5400, 3, 10, "kitsbyexample.claim.sword", "DIAMOND_SWORD"), saved("sword.cooldown_seconds", "sword.display.rarity_stars",
                "sword.display.slot", "sword.permission", "sword.display.material"));
    }

    @Test
    void createRejectsBadInput() throws Exception {
        server = TestServer.started(dir);
        // After the two join lines the replies follow the commands one for one: a missing rarity
        // gives usage, bad.name fails the name rule, VIP clashes with vip regardless of case,
        // 1h30x and one are not numbers, the console cannot create from an inventory, and a non-op
        // lacks permission.
        assertEquals(List.of("admin joined the game", "bob joined the game", "[admin] Usage: /kit admin create <kit> <cooldown> <rarity>", "[admin] " + NAME,
                "[admin] The kit vip already exists.", "[admin] " + NUMBER, "[admin] " + NUMBER, "[console] Only players can do that.",
                "[bob] You don't have permission to do that.", "[admin] Usage: /kit admin <create|delete|rename|clone|cooldown|rarity|slot|permission|icon|glow|action|edit> ...",
                "[admin] Unknown kit: vip"),
                run("join admin op", "join bob", "as admin kit admin create x 1h", "as admin kit admin create bad.name 1h 1", "as admin kit admin create VIP 1h 1",
                        "as admin kit admin create x 1h30x 1", "as admin kit admin create x 1h one", "kit admin create x 1h 1", "as bob kit admin create x 1h 1",
                        "as admin kit admin frob", "as admin kit admin icon vip"));
    }

    @Test
    void deleteWithConfirmOrFromTheConsoleClearsCooldowns() throws Exception {
        aliceClaimsFood();
        // A player deletes with confirm, while the console needs no confirm.
        assertEquals(List.of("[admin] Deleted the kit food.", "[console] Deleted the kit vip."), run("as admin kit admin delete food confirm", "kit admin delete vip"));
        // The re-created food can be claimed at once, which shows the old cooldown went with the
        // deleted kit.
        assertTrue(server.run("as admin kit admin create food 1h 1", "kit admin permission food none", "as alice kit food").contains("[alice] You claimed the kit food."));
        // Arrays and List.of cannot hold null, so a singleton list is used to expect the removed
        // vip.
        assertEquals(Collections.singletonList(null), saved("vip"));
    }

    @Test
    void renameMovesCooldownsAndSortsAndCloneDoesNot() throws Exception {
        aliceClaimsFood();
        // Opens the preview, presses the sort button in slot 44, moves the bread from slot 0 to 8
        // and closes, which saves a personal layout for food.
        server.run("as alice kit preview food", "click alice 44", "click alice 0", "click alice 8", "close alice");
        String out = server.run("kit admin rename food meal", "as alice kit meal", "kit admin clone meal snack", "as alice kit snack");
        // The rename carries the cooldown, so claiming meal reports a wait.
        assertTrue(out.startsWith("[console] Renamed food to meal.\n[alice] You can claim this kit again in "));
        // The clone starts without a cooldown, so snack can be claimed.
        assertTrue(out.contains("[console] Cloned meal as snack.\n[alice] You claimed the kit snack."));
        // The personal layout followed the rename: the bread is still in slot 8.
        assertTrue(server.run("as alice kit preview meal").contains("meal\n  8: BREAD x3\n"));
        // The clone takes its own display slot, 16, instead of sharing meal's 10.
        assertEquals(List.of(10, 16), saved("meal.display.slot", "snack.display.slot"));
    }

    @Test
    void renameAndCloneFollowDefaultsAndRejectBadIds() throws Exception {
        server = TestServer.started(dir);
        // In order: a missing new name gives usage, bad! fails the name rule, nope is unknown, mvp
        // already exists, and delete without an id reports an empty one.
        assertEquals(List.of("Usage: /kit admin rename <kit> <new name>", "Usage: /kit admin clone <kit> <new name>", NAME, NAME, NOPE, NOPE,
                "The kit mvp already exists.", "The kit mvp already exists.", "Unknown kit: ", NOPE),
                console("rename vip", "clone vip", "rename vip bad!", "clone vip bad!", "rename nope x", "clone nope x", "rename vip mvp", "clone vip mvp", "delete", "delete nope"));
        console("rename vip gold", "clone gold silver", "permission mvp my.node", "clone mvp copy");
        // Display names and default permissions are rebuilt from the new id, while the custom node
        // my.node is copied unchanged; gold keeps vip's slot 12. Arrays.asList is used because
        // List.of rejects the trailing null.
        assertEquals(Arrays.asList("<bold><gradient:blue:aqua>GOLD KIT</gradient></bold>", "kitsbyexample.claim.gold", 12, "<bold><gradient:blue:aqua>SILVER KIT</gradient></bold>",
                "kitsbyexample.claim.silver", "my.node", null), saved("gold.display.name", "gold.permission", "gold.display.slot", "silver.display.name",
                "silver.permission", "copy.permission", "vip"));
    }

    @Test
    void settersChangeTheKit() throws Exception {
        server = TestServer.started(dir);
        // The golden apple just given to the admin becomes vip's display material.
        assertTrue(server.run("join admin op", "give admin golden_apple", "as admin kit admin icon vip").contains("[admin] Updated the kit vip."));
        // Six console setters each reply the same line; 2h is stored as 7200, glow on as true, and
        // the locked text keeps its space.
        assertEquals(Collections.nCopies(6, "Updated the kit vip."), console("cooldown vip 2h", "rarity vip 4", "slot vip 20", "permission vip my.node", "glow vip on",
                "action vip locked Need VIP"));
        assertEquals(List.of(7200, 4, 20, "my.node", "GOLDEN_APPLE", true, "Need VIP"), saved("vip.cooldown_seconds", "vip.display.rarity_stars", "vip.display.slot",
                "vip.permission", "vip.display.material", "vip.display.glow", "vip.display.actions.locked"));
    }

    @Test
    void settersShowUsageAndErrors() throws Exception {
        server = TestServer.started(dir);
        String cooldown = "Usage: /kit admin cooldown <kit> <time, such as 90s, 15min, 1h30m or 1d>", action = "Usage: /kit admin action <kit> <available|cooldown|locked> <text>";
        // Failed setters print usage, an invalid number or an unknown kit; permission none stores
        // an empty string, and default restores kitsbyexample.claim.<id>.
        assertEquals(List.of(cooldown, cooldown, NOPE, NUMBER, NUMBER, NOPE, NUMBER, "Updated the kit vip.", "Usage: /kit admin permission <kit> <node|none|default>",
                "Updated the kit vip.", "Updated the kit mvp.", "Updated the kit mvp.", "Usage: /kit admin glow <kit> <on|off>", NOPE, action, NOPE, action),
                console("cooldown vip", "cooldown vip 1h30x", "cooldown nope 1h", "rarity vip", "rarity vip many", "rarity nope 2", "slot vip 27", "slot vip 11",
                        "permission vip", "permission vip none", "permission mvp my.node", "permission mvp default", "glow vip maybe", "glow nope on",
                        "action vip angry Go", "action nope locked Go", "action vip locked"));
        // Moving vip onto slot 11, held by default, swaps the two, so default ends on vip's old
        // 12; the failed calls left vip's 1h cooldown and two stars as they were.
        assertEquals(List.of(3600, 2, 11, 12, "", "kitsbyexample.claim.mvp"), saved("vip.cooldown_seconds", "vip.display.rarity_stars", "vip.display.slot",
                "default.display.slot", "vip.permission", "mvp.permission"));
    }

    @Test
    void tabCompletesKitIds() throws Exception {
        server = TestServer.started(dir);
        // A player with no permissions still gets kit ids completed; mvp is the only one starting
        // with m.
        assertEquals(List.of("bob joined the game", "[bob tab] mvp"), run("join bob", "tab bob kit m"));
    }

    @Test
    void tabCompletesEachArgument() throws Exception {
        server = TestServer.started(dir);
        // subList drops the two join lines, leaving one line per request: the non-op gets nothing
        // for e or admin c, subcommands and kit ids complete by prefix, glow offers off and on,
        // and a new kit name in create gets no suggestions.
        assertEquals(List.of("[bob tab] ", "[bob tab] ", "[admin tab] edit", "[admin tab] preview", "[admin tab] mvp", "[admin tab] vip", "[admin tab] clone, cooldown, create",
                "[admin tab] legend", "[admin tab] off, on", "[admin tab] locked", "[admin tab] confirm", "[admin tab] 15min, 1d, 1h", "[admin tab] ", "[admin tab] 60s"),
                run("join bob", "join admin op", "tab bob kit e", "tab bob kit admin c", "tab admin kit e", "tab admin kit p", "tab admin kit preview m",
                        "tab admin kit edit v", "tab admin kit admin c", "tab admin kit admin delete l", "tab admin kit admin glow vip o", "tab admin kit admin action vip l",
                        "tab admin kit admin remove vip c", "tab admin kit admin cooldown vip 1", "tab admin kit admin create l", "tab admin kit admin create x 6")
                        .subList(2, 16));
    }
}
