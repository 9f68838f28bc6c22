/*
 * Tests the admin menus: the kits admin list, the per-kit editor and the delete confirmation, each
 * read from the text dump the test server prints. Every test begins with an op joined and the
 * admin sound set to a note-block pling, so the clicks that play it can be counted. A click names
 * a raw slot, with shift or right as an option.
 */
package com.jalsarel.kitsbypriyme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 7, 8 and the menu part of 10: the admin menu, the kit editor and the delete confirmation. */
class AdminMenuTest {
    @TempDir Path dir;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        // The extra key and value set sounds.admin in config.yml for this server.
        server = TestServer.started(dir, "sounds.admin", "block.note_block.pling");
        server.run("join admin op");
    }

    @AfterEach
    void stop() throws Exception { server.stop(); }

    @Test
    void adminMenuMovesEditsAndAsksToDeleteKits() throws Exception {
        // Clicking kit slot 11 picks up the default kit and clicking the empty slot 20 puts it
        // there, which the main /kit menu then shows too.
        String out = server.run("as admin kit admin", "click admin 11", "click admin 20");
        assertTrue(out.contains("Kits Admin\n  11: LIGHT_GRAY_CANDLE x1 \"DEFAULT KIT\" | Id: default | Slot: 11 | Cooldown: 15m | Permission: none"));
        assertTrue(out.contains("  20: LIGHT_GRAY_CANDLE x1 \"DEFAULT KIT\" | Id: default | Slot: 20 |"));
        assertTrue(server.run("as admin kit").contains("\n  20: LIGHT_GRAY_CANDLE"));
        // A shift-click opens the editor and a right-click on a kit asks to delete it; the last
        // move, onto slot 30, ends in the invalid-number reply.
        out += server.run("as admin kit admin", "click admin 20 shift", "as admin kit admin", "click admin 12 right",
                "as admin kit admin", "click admin 13", "click admin 30");
        assertTrue(out.contains("[admin menu] Edit Kit: default\n") && out.contains("[admin menu] Delete kit vip?\n"));
        assertTrue(out.endsWith("[admin] That is not a valid number.\n"));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
        // exactly the number of pling lines.
        assertEquals(6, out.split("\\[admin sound\\] minecraft:block.note_block.pling 0.8 1.0\n", -1).length - 1);
    }

    @Test
    void editorSavesWhatIsLeftInItOnClose() throws Exception {
        // Raw slots past the 54-slot editor map to the admin's own inventory, so 63 is inventory
        // slot 9 with the diamond; the clicks move the bread out to 55 and the diamond into kit
        // slot 3.
        String out = server.run("give admin bread 3", "as admin kit admin create food 1h 1", "kit admin permission food none",
                "give admin diamond 1 9", "as admin kit edit food", "click admin 0", "click admin 55", "click admin 63", "click admin 3", "close admin");
        assertTrue(out.contains("[admin menu] Edit Kit: food\n  0: BREAD x3\n  36: BLACK_STAINED_GLASS_PANE"));
        // Closing saves the editor contents, so the kit now holds only the diamond.
        assertTrue(out.endsWith("[admin] Updated the kit food.\n[admin menu closed]\n"));
        assertTrue(server.run("as admin kit admin edit food").contains("Edit Kit: food\n  3: DIAMOND x1\n  36: "));
        // A claim places the diamond in the slot it was given in the editor.
        assertTrue(server.run("join alice", "as alice kit food", "inv alice").endsWith("[alice inventory]\n  3: DIAMOND x1\n"));
    }

    @Test
    void deleteAsksForConfirmationThenClearsCooldownsAndViews() throws Exception {
        server.run("give admin bread", "as admin kit admin create food 1h 1", "kit admin permission food none", "join alice", "as alice kit food");
        // In the confirm menu slot 2 deletes and slot 6 cancels, and cancelling returns to the
        // admin list with food still there.
        String cancel = server.run("as admin kit admin delete food", "click admin 6");
        assertTrue(cancel.contains("Delete kit food?\n  2: LIME_CONCRETE x1 \"Delete food\"\n  4: BREAD x1 \"FOOD KIT\"\n  6: RED_CONCRETE x1 \"Cancel\"\n"));
        assertTrue(cancel.contains("[admin menu] Kits Admin\n") && cancel.contains("| Id: food |"));
        String confirm = server.run("as alice kit preview food", "as admin kit admin delete food", "click admin 2");
        // Confirming also closes a preview of that kit that another player had open.
        assertTrue(confirm.contains("[admin] Deleted the kit food.\n") && confirm.contains("[alice menu closed]\n"));
        server.stop();
        assertFalse(server.yaml("kits.yml").contains("kits.food"));
        // Reads the raw cooldown file as text, so any leftover mention of food fails.
        assertFalse(Files.readString(server.data("cooldowns.yml")).contains("food"));
    }

    @Test
    void movingOntoAKitSwapsAndEditorFillerStays() throws Exception {
        String moved = server.run("as admin kit admin", "click admin 11", "click admin 12");
        // Moving a kit onto an occupied slot swaps the two kits instead of refusing.
        assertTrue(moved.contains("\n  11: ORANGE_CANDLE") && moved.contains("\n  12: LIGHT_GRAY_CANDLE"));
        // Neither a click nor a shift-click takes the editor's filler, so the admin's inventory is
        // still empty after closing.
        assertTrue(server.run("as admin kit edit vip", "click admin 40", "click admin 50 shift", "close admin", "inv admin").endsWith("[admin inventory]\n"));
    }

    @Test
    void unknownKitsAndNonAdminsAreRefused() throws Exception {
        String unknown = server.run("as admin kit edit nope", "as admin kit admin edit nope", "as admin kit admin delete nope");
        assertEquals("[admin] Unknown kit: nope\n".repeat(3), unknown);
        String denied = server.run("join bob", "as bob kit admin", "as bob kit edit vip", "as bob kit admin edit vip", "as bob kit admin delete vip");
        // Drops the join line, then expects one refusal per command.
        assertEquals("[bob] You don't have permission to do that.\n".repeat(4), denied.substring(denied.indexOf('\n') + 1));
    }
}
