/*
 * Tests for the /mclive automation, autopilot and upgrades commands run as Op in colony 1. They
 * check results both in the chat lines that run returns and in the ColonyAutomationSettings and
 * UpgradeAutomationData stored for the level.
 */
package com.minecolonies.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import mclive.Example;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class AutomationSettingsTest {
    /**
     * The six stock lines that status prints after its flags line, in this order.
     */
    private static final List<String> DEFAULT_STOCK = List.of(
        "[Op] stock #minecraft:planks -> craft minecraft:oak_planks min=256",
        "[Op] stock minecraft:cobblestone -> craft minecraft:cobblestone min=512",
        "[Op] stock minecraft:stone_bricks -> craft minecraft:stone_bricks min=128",
        "[Op] stock minecraft:glass -> craft minecraft:glass min=128",
        "[Op] stock minecraft:stick -> craft minecraft:stick min=128",
        "[Op] stock minecraft:torch -> craft minecraft:torch min=128");

    @Test
    void statusShowsTheColonyFlagsAndDefaultStock() {
        Example example = Example.start();
        List<String> status = example.run("/mclive automation status");
        assertEquals("[Op] enabled=true, stockBuffers=true, prediction=false, courierRebalance=true, autoUniversityResearch=true, autopilot=2 crafting", status.get(1));
        assertEquals(DEFAULT_STOCK, status.subList(2, 8));
    }

    @Test
    void switchesAndThresholdsChangeStatusAndSurviveARestart() {
        Example example = Example.start();
        // Each switch maps to one status flag: enable, buffers to stockBuffers, couriers to
        // courierRebalance, research to autoUniversityResearch; the glass minimum drops from 128
        // to 64.
        for (String command : List.of("enable false", "buffers false", "couriers false", "research false", "stock set glass 64")) {
            example.run("/mclive automation " + command);
        }
        ColonyAutomationSettings before = ColonyAutomationSettings.get(example.level);
        example.run("restart");
        // After restart the settings are a new object, so the values checked below must have come
        // back from saved data.
        assertNotSame(before, ColonyAutomationSettings.get(example.level));
        List<String> status = example.run("/mclive automation status");
        assertEquals("[Op] enabled=false, stockBuffers=false, prediction=false, courierRebalance=false, autoUniversityResearch=false, autopilot=2 crafting", status.get(1));
        // Index 5 is the fourth stock entry, glass, now with min=64; clearing it restores the
        // default of 128.
        assertEquals("[Op] stock minecraft:glass -> craft minecraft:glass min=64", status.get(5));
        example.run("/mclive automation stock clear glass");
        assertEquals(DEFAULT_STOCK, example.run("/mclive automation status").subList(2, 8));
    }

    @Test
    void unknownItemsAndPlacesWithoutAColonyAreReported() {
        Example example = Example.start();
        assertEquals(List.of("[Op] Unknown item id: minecraft:nosuch"), example.run("/mclive automation stock set nosuch 5"));
        ServerLevel nether = null;
        for (ServerLevel level : example.server.getAllLevels()) {
            // Keeps the last level that is not the example's level, so the traveller stands where
            // colony 1 is not found.
            nether = level == example.level ? nether : level;
        }
        ServerPlayer traveller = new ServerPlayer(example.server, nether, new GameProfile(UUID.randomUUID(), "Traveller"));
        traveller.setPermissionLevel(2);
        example.server.getCommands().performPrefixedCommand(traveller.createCommandSourceStack(), "/mclive automation enable false");
        // The traveller's messages are read directly, so they carry no "[name]" prefix, and colony
        // 1 stays enabled.
        assertEquals(List.of("No MineColonies colony found near this position."), traveller.getMessages());
        assertTrue(ColonyAutomationSettings.get(example.level).isEnabled(example.colony1.getID()));
    }

    @Test
    void autopilotLevelsSwitchOffWhatTheyDoNotCover() {
        Example example = Example.start();
        int colony = example.colony1.getID();
        List<String> get = example.run("/mclive autopilot get");
        assertEquals("[Op] Autopilot colony " + colony + " (Riverside): 2 crafting - Automatic crafting and recipe teaching", get.get(0));
        // The autopilot reply has 8 lines in total, and the first names the colony and its current
        // level.
        assertEquals(8, get.size());
        ColonyAutomationSettings settings = ColonyAutomationSettings.get(example.level);
        UpgradeAutomationData upgrades = UpgradeAutomationData.get(example.level);

        example.run("/mclive upgrades enable true");
        // The numeric level 5 selects UPGRADES; upgrades were enabled just before, so they stay on
        // along with stock buffers.
        example.run("/mclive autopilot set 5");
        assertEquals(ColonyAutomationSettings.AutopilotLevel.UPGRADES, settings.autopilotLevel(colony));
        assertTrue(upgrades.isEnabled(colony) && settings.settingsFor(colony).stockBuffersEnabled());

        // Level names are accepted in any case, as TOOLS_FOOD here and stock and crafting below
        // show.
        example.run("/mclive autopilot set TOOLS_FOOD");
        assertEquals(ColonyAutomationSettings.AutopilotLevel.TOOLS_FOOD, settings.autopilotLevel(colony));
        assertFalse(upgrades.isEnabled(colony));
        assertTrue(settings.settingsFor(colony).stockBuffersEnabled());

        assertEquals(List.of("[Op] Set MCLive autopilot for colony " + colony + " to 3 stock."), example.run("/mclive autopilot set stock"));
        // Dropping to crafting turns stock buffers off but keeps automation enabled, while off
        // also disables it.
        example.run("/mclive autopilot set crafting");
        assertFalse(settings.settingsFor(colony).stockBuffersEnabled());
        assertTrue(settings.isEnabled(colony));

        example.run("/mclive autopilot off");
        assertEquals(ColonyAutomationSettings.AutopilotLevel.OFF, settings.autopilotLevel(colony));
        assertFalse(settings.isEnabled(colony));
    }
}
