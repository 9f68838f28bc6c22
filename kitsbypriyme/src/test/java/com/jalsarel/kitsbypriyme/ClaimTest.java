/*
 * Tests claiming with /kit <id>: an op builds the kit food from an armed inventory, then other
 * players claim it under different permissions, cooldowns and inventory states. Each result shows
 * three ways, as chat, action bar and a sound, and the inventory dump shows where items landed,
 * with armour and off-hand named.
 */
package com.jalsarel.kitsbypriyme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3: /kit &lt;id&gt; claims a kit. */
class ClaimTest {
    /**
     * Every item lands in the slot it held in the admin's inventory; slots 36, 39 and 40 show as
     * feet, head and off hand.
     */
    static final String KIT = "[bob inventory]\n  0: IRON_SWORD x1\n  7: BREAD x5\n  feet: DIAMOND_BOOTS x1\n  head: DIAMOND_HELMET x1\n  off hand: SHIELD x1\n";
    @TempDir Path dir;
    TestServer server;

    @AfterEach
    void stop() throws Exception { server.stop(); }

    void food() throws Exception {
        server = TestServer.started(dir);
        // food keeps its default permission, so players need kitsbyexample.claim.food granted.
        server.run("join admin op", "give admin iron_sword 1 0", "give admin bread 5 7", "give admin diamond_helmet 1 39",
                "give admin diamond_boots 1 36", "give admin shield 1 40", "as admin kit admin create food 1h 1", "join bob", "join carol");
    }

    @Test
    void playerWithThePermissionClaimsTheKitIntoItsSlotsThenWaits() throws Exception {
        food();
        server.run("perm bob kitsbyexample.claim.food");
        assertEquals("[bob] You claimed the kit food.\n[bob action bar] You claimed the kit food.\n"
                + "[bob sound] minecraft:entity.player.levelup 0.8 1.0\n" + KIT, server.run("as bob kit food", "inv bob"));
        String again = server.run("as bob kit food", "inv bob");
        // A second claim within the hour is refused and leaves the inventory exactly as the first
        // claim made it.
        assertTrue(again.startsWith("[bob] You can claim this kit again in "), again);
        assertTrue(again.contains("[bob action bar] You can claim this kit again in "), again);
        assertTrue(again.endsWith("[bob sound] minecraft:block.note_block.bass 0.8 1.0\n" + KIT), again);
    }

    @Test
    void bypassAndNoCooldownSkipTheirChecksWithoutStartingACooldown() throws Exception {
        food();
        String locked = " You need kitsbyexample.claim.food for this kit.\n";
        // kits.no.cooldown does not skip the permission check, so a player without the claim node
        // is refused.
        assertEquals("[carol]" + locked + "[carol action bar]" + locked + "[carol sound] minecraft:entity.villager.no 0.8 1.0\n",
                server.run("perm carol kits.no.cooldown", "as carol kit food"));
        // Afterwards bob and eve each hold a cooldown; bob then skips cooldowns with
        // kits.no.cooldown, eve and dave have kits.bypass, and dave has no claim node at all.
        server.run("join dave", "join eve", "perm bob kitsbyexample.claim.food", "perm eve kitsbyexample.claim.food", "as bob kit food",
                "as eve kit food", "perm bob kits.no.cooldown", "perm eve kits.bypass", "perm carol kitsbyexample.claim.food", "perm dave kits.bypass");
        String out = server.run("as carol kit food", "as carol kit food", "as dave kit food", "as dave kit food", "as bob kit food", "as eve kit food");
        // All six claims succeed, repeats included, so neither flag left a cooldown that blocked a
        // second claim.
        assertEquals(6, out.lines().filter(line -> line.matches("\\[\\w+] You claimed the kit food.")).count(), out);
        server.stop();
        // Only the cooldowns from bob's and eve's first claims were saved, so claims under either
        // flag started none.
        assertEquals(2, server.yaml("cooldowns.yml").getConfigurationSection("players").getKeys(false).size());
    }

    @Test
    void unknownAndEmptyKitsAndConsoleSendersAreRefused() throws Exception {
        food();
        assertTrue(server.run("as bob kit nope").startsWith("[bob] Unknown kit: nope\n"));
        assertEquals("[console] Only players can do that.\n", server.run("kit food"));
        // A kit made from an op's empty inventory has no items; the torch shows that the refusal
        // leaves the player's inventory alone.
        server.run("join dan op", "as dan kit admin create blank 0 1", "kit admin permission blank none", "give bob torch 1 9");
        assertEquals("[bob] The kit blank has no items yet.\n[bob action bar] The kit blank has no items yet.\n"
                + "[bob sound] minecraft:block.note_block.bass 0.8 1.0\n[bob inventory]\n  9: TORCH x1\n", server.run("as bob kit blank", "inv bob"));
    }

    @Test
    void inventoryIsClearedFirstOrABlockingItemLeavesNoSpaceAndGivesNothing() throws Exception {
        food();
        // Raw slot 74 is 54 plus 20, so this click lifts the torch from slot 20 onto the cursor.
        server.run("perm bob kits.admin", "give bob torch 1 0", "give bob torch 1 20", "give bob diamond_helmet 1 39", "as bob kit edit food", "click bob 74");
        assertTrue(server.run("inv bob").contains("  cursor: TORCH x1"));
        // With clearing on, the claim removes both torches, the helmet and the cursor item before
        // giving exactly the kit.
        assertTrue(server.run("as bob kit food", "inv bob").endsWith("levelup 0.8 1.0\n" + KIT));
        // With clear_inventory_before_claim off after a reload, items stay, so a torch in slot 7,
        // where the bread goes, blocks the whole claim.
        server.config("clear_inventory_before_claim", false).run("kit reload", "perm carol kitsbyexample.claim.food",
                "give carol torch 1 7", "join dave", "perm dave kitsbyexample.claim.food", "give dave torch 1 39");
        assertEquals("[carol] Make room in your inventory for the kit food.\n[carol action bar] Make room in your inventory for the kit food.\n"
                + "[carol sound] minecraft:entity.villager.no 0.8 1.0\n[carol inventory]\n  7: TORCH x1\n", server.run("as carol kit food", "inv carol"));
        // A torch in the head slot blocks it too, and none of the kit is given.
        assertTrue(server.run("as dave kit food", "inv dave").endsWith("villager.no 0.8 1.0\n[dave inventory]\n  head: TORCH x1\n"));
    }
}
