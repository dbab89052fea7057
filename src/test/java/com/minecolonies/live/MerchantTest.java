/*
 * Tests the merchant economy of colony1, covering plans and visits, stock thresholds, full or
 * missing warehouses, the day-clock schedule, deposits of held items, and state after a restart. A
 * visit exports warehouse surplus for credits and imports requested or deficit items while credits
 * last. Visits run either through /mclive merchant commands or through MerchantTradeSync.visitNow.
 * visitNow returns a MerchantTradeResult of exported, imported and skipped lines. Credits, history
 * and the next visit tick are read back from MerchantTradeData. Stock is summed over both
 * warehouses, starting from 1500 cobblestone and 500 credits.
 */
package com.minecolonies.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.util.InventoryUtils;

import mclive.Example;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class MerchantTest {
    /**
     * Integer.MAX_VALUE is passed as the amount so the summed count is not capped at a smaller
     * target.
     */
    private static int stocked(Example example, String item) {
        return InventoryUtils.hasBuildingEnoughElseCount(example.warehouse1, stack -> stack.is(Example.item(item)), Integer.MAX_VALUE)
            + InventoryUtils.hasBuildingEnoughElseCount(example.warehouse2, stack -> stack.is(Example.item(item)), Integer.MAX_VALUE);
    }

    private static MerchantTradeData.MerchantColonyState state(Example example) {
        return MerchantTradeData.get(example.level).stateFor(example.colony1.getID());
    }

    @Test
    void visitSellsSurplusAndBuysRequestsAndDeficitsWhileCreditsLast() {
        Example example = Example.start();
        List<String> plan = example.run("/mclive merchant plan");
        assertTrue(plan.contains("[Op]   - minecraft:cobblestone x128 | +128 credits | priority 0 | warehouse surplus"));
        assertTrue(plan.contains("[Op]   - minecraft:oak_stairs x16 | -48 credits | priority 90 | open request demand"));
        assertEquals(1500, stocked(example, "cobblestone"));
        assertEquals(500, state(example).credits());

        List<String> visit = example.run("/mclive merchant visit");
        // Starting from 500 credits, the visit adds 128 for cobblestone and subtracts 48 for
        // stairs, giving 580. The net of -304 means the 128 sticks took the remaining 384, leaving
        // 196, which is below the 384 a torch import would cost, so torches are skipped.
        assertTrue(visit.contains("[Op] Trade Summary | imported 2, exported 1, credits -304"));
        assertTrue(visit.contains("[Op]     - not enough credits for import: minecraft:torch cost=384"));
        assertEquals(1372, stocked(example, "cobblestone"));
        assertEquals(16, stocked(example, "oak_stairs"));
        assertEquals(128, stocked(example, "stick"));
        assertEquals(0, stocked(example, "torch"));
        assertEquals(196, state(example).credits());
        assertEquals(1, state(example).history().size());
    }

    @Test
    void aStockThresholdAboveTheReserveIsKeptSoNothingIsSoldAndBoughtBack() {
        Example example = Example.start();
        // A 1450 threshold keeps that much cobblestone. Only 50 of the 1500 are exported, for +50
        // credits, and none is bought back.
        example.run("/mclive automation stock set cobblestone 1450");
        MerchantTradeData.MerchantTradeResult result = MerchantTradeSync.visitNow(example.level, example.colony1);
        assertEquals(List.of("minecraft:cobblestone x50 (+50 credits)"), result.exportedItems());
        assertTrue(result.importedItems().stream().noneMatch(line -> line.startsWith("minecraft:cobblestone")), result.importedItems().toString());
        assertEquals(1450, stocked(example, "cobblestone"));
    }

    @Test
    void requestedItemsStayAndAFullWarehouseOrNoWarehouseBuysNothing() {
        Example example = Example.start();
        // The builder requests one cobblestone, and 81 stacks of wheat go into each warehouse. The
        // visit then exports and imports nothing, and the stairs import is skipped as warehouse
        // full.
        example.builder.createRequest(new Stack(new ItemStack(Example.item("cobblestone")), 1), false);
        for (int i = 0; i < 81; i++) {
            Example.store(example.warehouse1, "wheat", 64);
            Example.store(example.warehouse2, "wheat", 64);
        }
        MerchantTradeData.MerchantTradeResult result = MerchantTradeSync.visitNow(example.level, example.colony1);
        assertEquals(List.of(), result.exportedItems());
        assertEquals(List.of(), result.importedItems());
        assertTrue(result.skippedReasons().contains("warehouse full for import: minecraft:oak_stairs"));

        // With both warehouses removed, the visit stops at one skip reason. Both visitNow calls
        // still add a history entry, giving 2.
        example.colony1.getServerBuildingManager().removeBuilding(example.warehouse1.getPosition());
        example.colony1.getServerBuildingManager().removeBuilding(example.warehouse2.getPosition());
        assertEquals(List.of("no warehouse available"), MerchantTradeSync.visitNow(example.level, example.colony1).skippedReasons());
        assertEquals(2, state(example).history().size());
    }

    @Test
    void enabledMerchantVisitsOnTheDayClockUntilDisabled() {
        Example example = Example.start();
        example.run("/mclive merchant enable true");
        example.run("tick 20");
        long next = state(example).nextVisitTick();
        // Enabling and running 20 ticks schedules the next visit 6000 to 18000 ticks past tick 20.
        // Another 18000 ticks therefore always reach it, and the logged visit is at or after the
        // scheduled tick.
        assertTrue(next >= 6020 && next <= 18020, "scheduled at " + next);
        assertEquals(0, state(example).history().size());
        example.run("tick 18000");
        assertTrue(state(example).history().size() >= 1);
        assertTrue(state(example).history().get(0).tick() >= next);
        assertTrue(example.run("/mclive merchant status").contains("[Op] Enabled: true"));

        // Once disabled, 20000 more ticks add no history entries.
        example.run("/mclive merchant enable false");
        int visits = state(example).history().size();
        example.run("tick 20000");
        assertEquals(visits, state(example).history().size());
    }

    @Test
    void depositTurnsTheHeldItemIntoCreditsAndAnEmptyHandIsRefused() {
        Example example = Example.start();
        example.run("hold minecraft:diamond 10");
        // Depositing 5 of 10 held diamonds leaves 5 in hand. It adds 250 credits, 50 per diamond,
        // to the starting 500 for 750, and the ledger line is tagged PLAYER_DEPOSIT.
        assertEquals(List.of("[Op] Deposited minecraft:diamond x5 for +250 credits."), example.run("/mclive merchant deposit 5"));
        assertEquals(5, example.player.getMainHandItem().getCount());
        assertEquals(750, state(example).credits());
        assertTrue(example.run("/mclive merchant credits").contains("[Op]   PLAYER_DEPOSIT +250 | minecraft:diamond x5 | player deposited held item"));

        // An empty hand is refused with a hint, and credits stay at 750.
        example.run("hold minecraft:air");
        assertEquals(List.of("[Op] Hold an item to deposit it as merchant credits."), example.run("/mclive merchant deposit 5"));
        assertEquals(750, state(example).credits());
        assertEquals(List.of("[Op] Merchant contracts are reserved in the economy model but not active yet."), example.run("/mclive merchant contracts"));
    }

    @Test
    void merchantStateSurvivesARestart() {
        Example example = Example.start();
        example.run("/mclive merchant enable true");
        example.run("hold minecraft:diamond 1");
        example.run("/mclive merchant deposit 1");
        example.run("/mclive merchant visit");
        List<String> status = example.run("/mclive merchant status");
        List<String> credits = example.run("/mclive merchant credits");
        // Status and credit output captured before the restart must match line for line
        // afterwards, covering the enabled flag, credits and the visit history.
        example.run("restart");
        assertEquals(status, example.run("/mclive merchant status"));
        assertEquals(credits, example.run("/mclive merchant credits"));
    }
}
