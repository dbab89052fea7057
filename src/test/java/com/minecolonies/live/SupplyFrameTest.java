/*
 * Tests the supply_frame item on the chest at Example.CHEST. A first use registers the chest in
 * COUNT_ONLY mode and consumes a frame, and a second use switches it to IMPORT_TO_WAREHOUSE. A
 * sneaking off-hand use unregisters the chest and refunds a frame. The mode is read from
 * SupplyChestRegistry by dimension, position and colony id, and frames are counted over main
 * inventory plus off hand. Other tests cover creative use, blocks without an inventory, a refund
 * into a full inventory, import ticks, a full warehouse, a vanished chest, and a restart.
 */
package com.minecolonies.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.minecolonies.api.util.InventoryUtils;

import mclive.Example;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.Test;

class SupplyFrameTest {
    /**
     * Harness command that uses the held item on the block at 5 64 5. The sneak and offhand
     * suffixes change how it is used.
     */
    private static final String LINK = "use 5 64 5";

    private static SupplyChestRegistry.SupplyMode mode(Example example) {
        return SupplyChestRegistry.get(example.level).modeFor(example.level.dimension(), Example.CHEST, example.colony1.getID());
    }

    private static int frames(Example example) {
        // Sums frames over the main inventory list plus the single off-hand slot, so a frame
        // refunded to either place counts.
        return example.player.getInventory().items.stream().mapToInt(stack -> stack.getItem() instanceof SupplyFrameItem ? stack.getCount() : 0).sum()
            + (example.player.getInventory().offhand.get(0).getItem() instanceof SupplyFrameItem ? example.player.getInventory().offhand.get(0).getCount() : 0);
    }

    private static ChestBlockEntity chest(Example example) {
        return (ChestBlockEntity) example.level.getBlockEntity(Example.CHEST);
    }

    private static int inWarehouses(Example example, String item) {
        return InventoryUtils.hasBuildingEnoughElseCount(example.warehouse1, stack -> stack.is(Example.item(item)), Integer.MAX_VALUE);
    }

    @Test
    void aFrameLinksAChestSwitchesItsModeAndUnlinksWithARefund() {
        Example example = Example.start();
        example.run("hold minecolonieslive:supply_frame 3");
        assertTrue(example.run(LINK).contains("[Op] [action bar] Registered supply chest for colony #" + example.colony1.getID()
            + " in COUNT_ONLY (counts as extra storage) mode."));
        assertEquals(2, example.player.getMainHandItem().getCount());
        // The second use switches the mode without consuming another frame, so the count stays at
        // 2.
        example.run(LINK);
        assertEquals(SupplyChestRegistry.SupplyMode.IMPORT_TO_WAREHOUSE, mode(example));
        assertEquals(2, frames(example));
        // Unlinking removes the registry entry, so mode reads null, and refunds the frame,
        // restoring 3.
        assertTrue(example.run(LINK + " sneak offhand").contains("[Op] [action bar] Unregistered supply chest for colony #" + example.colony1.getID() + "."));
        assertEquals(null, mode(example));
        assertEquals(3, frames(example));
    }

    @Test
    void unlinkingNeedsSneakAndOffHandTogether() {
        Example example = Example.start();
        example.run("hold minecolonieslive:supply_frame 3");
        example.run(LINK);
        // Sneaking alone and using the off hand alone each leave the chest in COUNT_ONLY with 2
        // frames, so neither changes the mode or the frame count.
        example.run(LINK + " sneak");
        example.run(LINK + " offhand");
        assertEquals(SupplyChestRegistry.SupplyMode.COUNT_ONLY, mode(example));
        assertEquals(2, frames(example));
    }

    @Test
    void creativeFramesAreFreeAndBlocksWithoutInventoryAreRefused() {
        Example example = Example.start();
        example.run("as Cam");
        example.run("hold minecolonieslive:supply_frame 3");
        // The first output line is the harness's report of the use. The block at 6 64 5 has no
        // container, so the use fails with an action-bar message.
        assertEquals(List.of("Used on 6, 64, 5: FAIL | main hand 3 minecolonieslive:supply_frame | off hand 0 minecraft:air | in inventory 3",
            "[Cam] [action bar] Supply frames can only be linked to containers."), example.run("use 6 64 5"));
        example.run(LINK);
        assertEquals(SupplyChestRegistry.SupplyMode.COUNT_ONLY, mode(example));
        example.run(LINK + " sneak offhand");
        assertEquals(null, mode(example));
        // For Cam, a link and an unlink together leave the count at 3, so neither step changed it.
        assertEquals(3, frames(example));
    }

    @Test
    void aRefundThatDoesNotFitIsDropped() {
        Example example = Example.start();
        example.run("hold minecolonieslive:supply_frame 1");
        example.run(LINK);
        // All 36 main slots get full dirt stacks so the refund cannot fit. The unlink is then
        // performed directly through useOn with the off hand and sneaking set, and the refunded
        // frame ends up as a dropped item entity.
        for (int slot = 0; slot < 36; slot++) {
            example.player.getInventory().items.set(slot, new ItemStack(Example.item("dirt"), 64));
        }
        example.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(ModItems.SUPPLY_FRAME.get()));
        example.player.setShiftKeyDown(true);
        example.player.getItemInHand(InteractionHand.OFF_HAND).useOn(new UseOnContext(example.player, InteractionHand.OFF_HAND, Example.CHEST));
        assertEquals(null, mode(example));
        ItemEntity dropped = (ItemEntity) example.level.getEntities().stream().filter(ItemEntity.class::isInstance).findFirst().orElseThrow();
        assertTrue(dropped.getItem().getItem() instanceof SupplyFrameItem);
    }

    @Test
    void importChestsMoveOneStackPerRunAndCountOnlyChestsCountAsStock() {
        Example example = Example.start();
        example.run("hold minecolonieslive:supply_frame 1");
        example.run(LINK);
        // In COUNT_ONLY mode the chest's 16 oak planks count as colony stock, and 200 ticks leave
        // them in slot 0.
        assertEquals(16, SupplyChestRegistry.countMatching(example.colony1, new ItemStack(Example.item("oak_planks"))));
        example.run("tick 200");
        assertEquals(16, chest(example).getItem(0).getCount());

        // The second use switches to import. The next 200-tick run moves only slot 0's 16 planks,
        // taking warehouse1 from 40 to 56 and leaving slot 1's 20 sand. The following run moves
        // the sand.
        example.run("hold minecolonieslive:supply_frame 1");
        example.run(LINK);
        example.run("tick 200");
        assertTrue(chest(example).getItem(0).isEmpty());
        assertEquals(56, inWarehouses(example, "oak_planks"));
        assertEquals(20, chest(example).getItem(1).getCount());
        example.run("tick 200");
        assertEquals(20, inWarehouses(example, "sand"));
    }

    @Test
    void aFullWarehouseLeavesTheStackAndAGoneChestIsDropped() {
        Example example = Example.start();
        example.run("hold minecolonieslive:supply_frame 3");
        example.run(LINK);
        example.run(LINK);
        // The warehouses are topped up with planks and 81 dirt stacks each until they are full, so
        // the import leaves the 16 planks in the chest. Once the chest's block entity is removed,
        // the next run drops the link from the registry.
        Example.store(example.warehouse1, "oak_planks", 24);
        for (int i = 0; i < 81; i++) {
            Example.store(example.warehouse1, "dirt", 64);
            Example.store(example.warehouse2, "dirt", 64);
        }
        example.run("tick 200");
        assertEquals(16, chest(example).getItem(0).getCount());
        example.level.removeBlockEntity(Example.CHEST);
        example.run("tick 200");
        assertEquals(List.of(), SupplyChestRegistry.get(example.level).refsForColony(example.colony1));
    }

    @Test
    void theDashboardCountsLinksAndLinksSurviveARestart() {
        Example example = Example.start();
        example.run("hold minecolonieslive:supply_frame 3");
        example.run(LINK);
        example.run(LINK);
        example.run("restart");
        assertEquals(SupplyChestRegistry.SupplyMode.IMPORT_TO_WAREHOUSE, mode(example));
        // After the restart the link keeps IMPORT_TO_WAREHOUSE, and the health snapshot counts one
        // linked supply chest.
        assertEquals(1, ColonyHealthSnapshot.build(example.level, example.colony1).supplyFrames());
    }
}
