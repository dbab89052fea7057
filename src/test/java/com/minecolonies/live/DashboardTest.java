/*
 * Drives the MCLive dashboard end to end, starting with the /mclive dashboard text snapshot and
 * the /mclive ui screen of eleven chapters paged by a Next button. Toggle clicks are read back
 * from ColonyAutomationSettings, UpgradeAutomationData and MerchantTradeData to show that the
 * server applied them. The screen can also be opened by using the held mclife_book item, and raw
 * MCLiveDashboardActionPayload messages are sent directly. run("screen") returns the open screen
 * as indented lines, with the chapter title at index 1. Op may view and change colony1, while Sam
 * is refused both opening the book and clicking a toggle.
 */
package com.minecolonies.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.minecolonies.live.client.MCLiveDashboardScreen;

import mclive.Example;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

class DashboardTest {
    /**
     * Index 1 of the screen dump is the chapter title line, and trim strips its leading indent.
     */
    private static String chapter(Example example) {
        return example.run("screen").get(1).trim();
    }

    @Test
    void dashboardCommandPrintsTheColonySnapshot() {
        Example example = Example.start();
        List<String> lines = example.run("/mclive dashboard");
        for (String expected : List.of("Colony: #" + example.colony1.getID() + " Riverside", "Mode: 2 crafting - Automatic crafting and recipe teaching",
            "Citizens: 4  workers/people in this colony", "Buildings: 12  registered MineColonies buildings", "Open requests: 1  player/retrying MineColonies requests",
            "Merchant: OFF, credits=500, last=no visits yet", "Invalid request signals: 0", "! No active work orders.")) {
            // Each expected line is looked up with contains, so line order and extra lines do not
            // matter, and the message argument names whichever line is missing.
            assertTrue(lines.contains("[Op] " + expected), expected);
        }
    }

    @Test
    void theUiCommandOpensTheScreenWhichPagesThroughElevenChaptersAndCloses() {
        Example example = Example.start();
        assertEquals(List.of("[Op] Opening MCLive dashboard for colony " + example.colony1.getID() + "."), example.run("/mclive ui"));
        List<String> screen = example.run("screen");
        assertEquals("Colony overview", screen.get(1).trim());
        assertTrue(screen.contains("  Chapter 1 / 11"));
        assertTrue(screen.contains("  image minecolonieslive:textures/item/mclife_book.png"), screen.toString());
        assertTrue(screen.contains("  Citizens:") && screen.contains("  4"));
        List<String> titles = new ArrayList<>();
        // Eleven Next clicks from the first chapter visit chapters 2 through 11 and then wrap back
        // to Colony overview, so paging is circular.
        for (int i = 0; i < 11; i++) {
            example.run("click Next >");
            titles.add(chapter(example));
        }
        assertEquals(List.of("Auto-crafting", "Stock buffers", "Auto upgrades", "Prediction", "Autopilot", "Merchant", "University research",
            "Health", "Activity", "Warnings", "Colony overview"), titles);
        example.run("click Close");
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void togglesAreAppliedByTheServerAndTheOpenScreenFollows() {
        Example example = Example.start();
        int colony = example.colony1.getID();
        ColonyAutomationSettings settings = ColonyAutomationSettings.get(example.level);
        example.run("/mclive ui");
        var screen = Minecraft.getInstance().screen;
        example.run("click Next >");
        // The click turns auto-crafting off. assertSame shows the same screen object is still open
        // and was refreshed in place rather than reopened.
        example.run("click Auto-crafting");
        assertSame(screen, Minecraft.getInstance().screen);
        assertEquals("Auto-crafting", chapter(example));
        assertTrue(example.run("screen").contains("  OFF"));
        assertEquals(false, settings.isEnabled(colony));

        // Each iteration pages forward and clicks the toggle on that chapter. Afterwards stock
        // buffers read false, while auto upgrades and prediction read true.
        String[] toggles = {"Stock buffers", "Auto upgrades", "Prediction"};
        for (String toggle : toggles) {
            example.run("click Next >");
            example.run("click " + toggle);
        }
        assertEquals(false, settings.settingsFor(colony).stockBuffersEnabled());
        assertEquals(true, UpgradeAutomationData.get(example.level).isEnabled(colony));
        assertEquals(true, settings.settingsFor(colony).predictionEnabled());

        example.run("click Next >");
        // One + step reaches STOCK, and two - steps from there land on DASHBOARD.
        example.run("click Autopilot +");
        assertEquals(ColonyAutomationSettings.AutopilotLevel.STOCK, settings.autopilotLevel(colony));
        example.run("click Autopilot -");
        example.run("click Autopilot -");
        assertEquals(ColonyAutomationSettings.AutopilotLevel.DASHBOARD, settings.autopilotLevel(colony));
        example.run("click Next >");
        example.run("click Merchant");
        assertEquals(true, MerchantTradeData.get(example.level).isEnabled(colony));
        example.run("click Next >");
        example.run("click Univ. R&D");
        assertEquals(false, settings.autoUniversityResearch(colony));
    }

    @Test
    void theBookOpensTheClosestColonyAndRefusesPlayersWithoutRights() {
        Example example = Example.start();
        example.run("hold minecolonieslive:mclife_book");
        // Using the book with two colonies nearby reports the choice on the action bar and opens
        // the screen for the closest one, colony1.
        assertTrue(example.run("use").contains("[Op] [action bar] Multiple colonies nearby. Opening closest: #" + example.colony1.getID() + " Riverside."));
        assertTrue(Minecraft.getInstance().screen instanceof MCLiveDashboardScreen open && open.isDashboardForColony(example.colony1.getID()));

        example.run("click Close");
        example.run("as Sam");
        example.run("hold minecolonieslive:mclife_book");
        assertTrue(example.run("use").contains("[Sam] [action bar] You do not have permission to view this colony."));
        assertNull(Minecraft.getInstance().screen);
    }

    @Test
    void actionsAreCheckedOnTheServer() {
        Example example = Example.start();
        int colony = example.colony1.getID();
        ColonyAutomationSettings settings = ColonyAutomationSettings.get(example.level);
        example.run("/mclive ui");
        example.run("click Next >");
        // The screen stays open while the acting player becomes Sam, so the click is sent as Sam
        // and refused, and auto-crafting remains enabled.
        example.run("as Sam");
        assertTrue(example.run("click Auto-crafting").contains("[Sam] [action bar] You do not have permission to change this colony."));
        assertTrue(settings.isEnabled(colony));

        example.run("as Op");
        // A payload naming colony 999 is handled on the next tick. The first output line of that
        // tick is skipped, and only the action-bar error is compared.
        PacketDistributor.sendToServer(new MCLiveDashboardActionPayload(999, "toggle_automation", 0));
        List<String> out = example.run("tick");
        assertEquals(List.of("[Op] [action bar] No colony found for McLife Book action."), out.subList(1, out.size()));
        assertTrue(settings.isEnabled(colony));

        // The command disables auto-crafting on the server, but the open screen still shows ON.
        // Only after an unrecognized action is sent and a tick runs does the screen show OFF. So
        // even a rejected action brings back fresh state, and the current chapter is kept.
        example.run("/mclive automation enable false");
        assertTrue(example.run("screen").contains("  ON"));
        PacketDistributor.sendToServer(new MCLiveDashboardActionPayload(colony, "no_such_action", 0));
        example.run("tick");
        assertTrue(example.run("screen").contains("  OFF"));
        assertEquals("Auto-crafting", chapter(example));
    }
}
