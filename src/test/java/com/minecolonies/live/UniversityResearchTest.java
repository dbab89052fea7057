/*
 * Tests automatic university research in colony1. Over ticks, book costs are gathered from
 * warehouse racks and from a citizen's inventory into the university, and civilian/literacy is
 * started once. ResearchCostSupply.consolidateMaterialsForResearch is also called directly on a
 * GlobalResearch built in the test with a book and paper cost. The books helpers count books in a
 * building or in an item handler, and firstRack opens the inventory of warehouse1's first
 * container.
 */
package com.minecolonies.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.tileentities.AbstractTileEntityRack;
import com.minecolonies.api.util.InventoryUtils;
import com.minecolonies.core.research.GlobalResearch;

import mclive.Example;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.junit.jupiter.api.Test;

class UniversityResearchTest {
    private static final ResourceLocation LITERACY = ResourceLocation.fromNamespaceAndPath("minecolonies", "civilian/literacy");

    private static List<ResourceLocation> inProgress(Example example) {
        return example.colony1.getResearchManager().getResearchTree().getResearchInProgress();
    }

    private static int books(IBuilding building) {
        // The count is capped at 99, which is above any book total these tests reach.
        return InventoryUtils.hasBuildingEnoughElseCount(building, stack -> stack.is(Example.item("book")), 99);
    }

    private static int books(ItemStackHandler handler) {
        return InventoryUtils.findAllSlotsInItemHandlerWith(handler, stack -> stack.is(Example.item("book"))).stream()
            .mapToInt(slot -> handler.getStackInSlot(slot).getCount()).sum();
    }

    private static ItemStackHandler firstRack(Example example) {
        // The cast requires warehouse1's first container to be a rack block entity, and that rack
        // holds the books the tests take out.
        BlockPos rack = example.warehouse1.getContainers().get(0);
        return ((AbstractTileEntityRack) example.level.getBlockEntity(rack)).getInventory();
    }

    @Test
    void ticksGatherTheBooksIntoTheUniversityAndStartOneResearch() {
        Example example = Example.start();
        // The 5 books in warehouse1 end as 2 in the university with literacy running, so starting
        // it used 3. Another 4000 ticks do not start a second research.
        example.run("tick 2000");
        assertEquals(List.of(LITERACY), inProgress(example));
        assertEquals(0, books(example.warehouse1));
        assertEquals(2, books(example.university));
        example.run("tick 4000");
        assertEquals(List.of(LITERACY), inProgress(example));
    }

    @Test
    void aCostTheUniversityHoldsIsNotPulledAgainSoTheNextCostIsGathered() {
        Example example = Example.start();
        for (int i = 0; i < 26; i++) {
            Example.store(example.warehouse2, "book", 64);
        }
        Example.store(example.warehouse2, "paper", 8);
        // The research costs 3 books and 8 paper, and hasEnoughResources afterwards shows that
        // both are present at the university.
        GlobalResearch research = new GlobalResearch(ResourceLocation.fromNamespaceAndPath("minecolonies", "civilian/reading"),
            ResourceLocation.fromNamespaceAndPath("minecolonies", "civilian"), null, 1, 1,
            List.of(new SizedIngredient(Ingredient.of(Example.item("book")), 3), new SizedIngredient(Ingredient.of(Example.item("paper")), 8)), List.of());
        ResearchCostSupply.consolidateMaterialsForResearch(example.colony1, example.university, example.player, research);
        assertTrue(research.hasEnoughResources(example.player, example.university.getPosition()));
    }

    @Test
    void switchedOffNothingMovesAndWithTooFewBooksNothingStarts() {
        Example off = Example.start();
        // With research automation off, 2000 ticks start nothing and leave all 5 books in
        // warehouse1.
        off.run("/mclive automation research false");
        off.run("tick 2000");
        assertEquals(List.of(), inProgress(off));
        assertEquals(5, books(off.warehouse1));

        Example poor = Example.start();
        ItemStackHandler rack = firstRack(poor);
        // Taking 3 books from the rack's first book slot leaves 2. They are still moved into the
        // university but are too few to start literacy.
        rack.extractItem(InventoryUtils.findAllSlotsInItemHandlerWith(rack, stack -> stack.is(Example.item("book"))).get(0), 3, false);
        poor.run("tick 2000");
        assertEquals(List.of(), inProgress(poor));
        assertEquals(2, books(poor.university));
    }

    @Test
    void theResearchersInventoryIsASourceAndNoUniversityStartsNothing() {
        Example example = Example.start();
        ItemStackHandler rack = firstRack(example);
        // Books from the rack's first book slot, up to 5, go into citizen 4's inventory. Literacy
        // still starts and her inventory ends with no books, so it was used as a source.
        ItemStack taken = rack.extractItem(InventoryUtils.findAllSlotsInItemHandlerWith(rack, stack -> stack.is(Example.item("book"))).get(0), 5, false);
        ItemStackHandler dora = example.colony1.getCitizenManager().getCivilian(4).getEntity().orElseThrow().getItemHandlerCitizen();
        InventoryUtils.addItemStackToItemHandlerWithResult(dora, taken);
        example.run("tick 2000");
        assertEquals(List.of(LITERACY), inProgress(example));
        assertEquals(0, books(dora));

        Example none = Example.start();
        // Without a university nothing starts, and the 5 books stay in warehouse1.
        none.colony1.getServerBuildingManager().removeBuilding(none.university.getPosition());
        none.run("tick 2000");
        assertEquals(List.of(), inProgress(none));
        assertEquals(5, books(none.warehouse1));
    }
}
