/*
 * Tests the player menus: the kits menu, each kit's preview and the per-player sort layout. Setup
 * makes food, a one-hour, two-star kit with bread in slot 0 and an iron sword in slot 5, opens it
 * to all, and joins alice with no permissions. The dump shows each item as slot, material, count,
 * quoted name and lore lines joined by bars, so lore is matched exactly.
 */
package com.jalsarel.kitsbypriyme;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2, 4 and 5: the main kits menu, the preview menu and the personal sort. */
class MenuTest {
    @TempDir Path dir;
    TestServer server;

    @BeforeEach
    void start() throws Exception {
        server = TestServer.started(dir);
        server.run("join admin op", "give admin bread 3", "give admin iron_sword 1 5", "as admin kit admin create food 1h 2",
                "kit admin permission food none", "join alice");
    }

    @AfterEach
    void stop() throws Exception { server.stop(); }

    @Test
    void mainMenuShowsKitsAndClickClaimsRightClickPreviews() throws Exception {
        String menu = server.run("as alice kit");
        // Two of five stars are filled for rarity 2, and the action line says CLICK to Claim when
        // the kit can be taken.
        assertTrue(menu.contains("  10: BREAD x1 \"FOOD KIT\" |  | Rarity: ★★☆☆☆ | Cooldown: 1h |  | → CLICK to Claim\n"));
        // vip needs a permission alice lacks, so its action line says LOCKED.
        assertTrue(menu.contains("  12: ORANGE_CANDLE x1 \"VIP KIT\" | For VIP players. |  | Rarity: ★★☆☆☆ | Cooldown: 1h |  | → LOCKED\n"));
        assertTrue(menu.contains("  0: BLACK_STAINED_GLASS_PANE x1 \" \"\n"));
        // A right-click opens the preview, and a left click below claims the kit and closes the
        // menu.
        assertTrue(server.run("click alice 10 right").contains("[alice menu] Preview: food\n"));
        String claim = server.run("as alice kit", "click alice 10", "inv alice");
        assertTrue(claim.contains("[alice] You claimed the kit food.\n"));
        assertTrue(claim.endsWith("[alice menu closed]\n[alice inventory]\n  0: BREAD x3\n  5: IRON_SWORD x1\n"));
    }

    @Test
    void actionLineShowsCooldownAndTheKitsOwnTexts() throws Exception {
        String menu = server.run("as alice kit food", "kit admin action vip locked <red>Need VIP", "kit admin action default available Take it", "as alice kit");
        // The claim starts the cooldown, so the line shows WAIT and the remaining time, which may
        // already read 59m and some seconds; a kit's own text replaces the default for that state.
        assertTrue(menu.matches("(?s).*  10: BREAD[^\n]*\\| → WAIT (1h|59m \\d+s)\n.*"));
        assertTrue(menu.contains("VIP KIT\" | For VIP players. |  | Rarity: ★★☆☆☆ | Cooldown: 1h |  | Need VIP\n"));
        assertTrue(menu.contains("Cooldown: 15m |  | Take it\n"));
        server.run("kit admin action food cooldown Back in {remaining}");
        // {remaining} is filled with the same remaining time.
        assertTrue(server.run("as alice kit").matches("(?s).*  10: BREAD[^\n]*\\| Back in (1h|59m \\d+s)\n.*"));
    }

    @Test
    void kitsTakeTheirSlotOrTheFirstFreeOneAndFillerOnlyItsSlots() throws Exception {
        // Stops before editing kits.yml so the restart reads the new slots.
        server.stop();
        YamlConfiguration kits = server.yaml("kits.yml");
        kits.set("kits.nomad.display.slot", 11);
        kits.set("kits.legend.display.slot", 40);
        kits.save(server.data("kits.yml").toFile());
        String menu = server.config("gui.filler.slots", List.of(2, 11, 26)).start().run("join alice", "as alice kit");
        // nomad's slot 11 is taken by default and legend's 40 is past the three-row menu, so both
        // move to the first free slots, 0 and 1.
        assertTrue(menu.contains("Kits\n  0: PURPLE_CANDLE x1 \"NOMAD KIT\"") && menu.contains("\n  1: PINK_CANDLE x1 \"LEGEND KIT\""));
        assertTrue(menu.contains("\n  2: BLACK_STAINED_GLASS_PANE") && menu.contains("\n  11: LIGHT_GRAY_CANDLE") && menu.contains("\n  26: BLACK_STAINED"));
        // Filler covers only the listed slots that hold no kit.
        assertFalse(menu.contains("\n  3: ") || menu.contains("\n  14: "));
    }

    @Test
    void failedMenuClaimReshowsTheMenuWithTheNewState() throws Exception {
        String out = server.run("as alice kit", "as alice kit food", "click alice 10");
        // Clicking a kit on cooldown closes the menu and reopens it with WAIT shown.
        assertTrue(out.matches("(?s).*\\[alice\\] You can claim this kit again in [^\n]*\n.*\\[alice menu closed\\]\n\\[alice menu\\] Kits\n.*10: BREAD[^\n]*WAIT.*"));
    }

    @Test
    void previewShowsTheKitWithBackClaimAndSortButtons() throws Exception {
        String preview = server.run("as alice kit preview food");
        // Kit items keep their slots, with Back, Claim and Sort buttons at 36, 40 and 44.
        assertTrue(preview.contains("[alice menu] Preview: food\n  0: BREAD x3\n  5: IRON_SWORD x1\n  36: ARROW x1 \"Back\"\n  40: EMERALD x1 \"Claim\"\n  44: HOPPER x1 \"Sort your layout\"\n"));
        assertTrue(server.run("click alice 36").contains("[alice menu] Kits\n"));
        assertTrue(server.run("as alice kit preview food", "click alice 44").contains("[alice menu] Sort: food\n  0: BREAD x3\n"));
        assertTrue(server.run("as alice kit preview food", "click alice 40").matches("(?s).*\\[alice\\] You claimed the kit food\\.\n.*\\[alice menu closed\\]\n"));
    }

    @Test
    void sortSavesThisPlayersLayoutForPreviewAndClaimUntilReset() throws Exception {
        // In the sort menu clicking 0 then 8 moves the bread, and closing saves the layout for
        // this player only.
        server.run("as alice kit preview food", "click alice 44", "click alice 0", "click alice 8", "close alice");
        assertTrue(server.run("as alice kit preview food").contains("food\n  5: IRON_SWORD x1\n  8: BREAD x3\n"));
        // Another player still sees the kit's own layout.
        assertTrue(server.run("join bob", "as bob kit preview food").contains("food\n  0: BREAD x3\n"));
        // A claim gives items in the player's saved layout.
        assertTrue(server.run("as alice kit food", "inv alice").endsWith("[alice inventory]\n  5: IRON_SWORD x1\n  8: BREAD x3\n"));
        // The button at 40 in the sort menu resets, bringing back the kit's layout.
        server.run("as alice kit preview food", "click alice 44", "click alice 40", "close alice");
        assertTrue(server.run("as alice kit preview food").contains("food\n  0: BREAD x3\n  5: IRON_SWORD x1\n"));
    }

    @Test
    void itemsCannotLeaveThePreviewOrTheSortLayout() throws Exception {
        // Clicks and a shift-click in the preview, including on slot 54, her own diamond, move
        // nothing.
        String preview = server.run("give alice diamond", "as alice kit preview food", "click alice 0", "click alice 5 shift", "click alice 54", "inv alice");
        assertTrue(preview.endsWith("[alice inventory]\n  0: DIAMOND x1\n"));
        // In the sort menu nothing crosses between kit and inventory, but 0 then 5 swaps the bread
        // and sword within the layout.
        String sort = server.run("click alice 44", "click alice 54", "click alice 5 shift", "click alice 0", "click alice 5", "close alice", "inv alice");
        assertTrue(sort.endsWith("[alice menu closed]\n[alice inventory]\n  0: DIAMOND x1\n"));
        assertTrue(server.run("as alice kit preview food").contains("food\n  0: IRON_SWORD x1\n  5: BREAD x3\n"));
    }
}
