/*
 * Fills a research's item costs by moving stacks from University workers' inventories and from
 * warehouse racks into the University until the research reports enough resources.
 * consolidateMaterialsForResearch loops, and each pass asks moveOneMatchingStackTowardUniversity
 * for a single move. Each extractor takes a whole slot; when the University refuses it, the
 * extractor puts the stack back into its source and reports 0 for that source. The loop ends once
 * a whole pass moves nothing. Nothing is cached between passes, so each pass rescans costs,
 * citizens and racks.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.research.IGlobalResearch;
import com.minecolonies.api.tileentities.AbstractTileEntityRack;
import com.minecolonies.api.util.InventoryUtils;
import com.minecolonies.api.util.WorldUtil;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingUniversity;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Moves items required for a global research from University workers and colony warehouses into the
 * University inventory, using the server-side colony building manager.
 */
public final class ResearchCostSupply {
    /**
     * Caps the loop at 64 moves, so a cost needing more separate stacks than that stays short even
     * if matching items remain.
     */
    private static final int MAX_CONSOLIDATION_PASSES = 64;

    private ResearchCostSupply() {
    }

    /**
     * Repeatedly pulls one matching cost stack at a time into the University until enough resources or no more progress.
     *
     * @param colony MineColonies colony
     * @param university University building (inventory destination for {@link InventoryUtils#addItemStackToProvider})
     * @param player initiating player (only used for {@link IGlobalResearch#hasEnoughResources(Player, BlockPos)})
     * @param research target research
     */
    public static void consolidateMaterialsForResearch(IColony colony, BuildingUniversity university, Player player, IGlobalResearch research) {
        // A research with no costs needs nothing moved.
        if (research.getCostList().isEmpty()) {
            return;
        }
        int passes = 0;
        // hasEnoughResources is checked before the counter, so passes rises only when a move is
        // attempted; starting from 0, the loop makes at most 64 moves.
        while (!research.hasEnoughResources(player, university.getPosition()) && passes++ < MAX_CONSOLIDATION_PASSES) {
            int moved = moveOneMatchingStackTowardUniversity(colony, university, research);
            // Stops once no source yields a stack, so a pass with no progress does not keep
            // looping up to the cap.
            if (moved <= 0) {
                return;
            }
        }
    }

    /**
     * Costs are tried in list order, and costs that are not SizedIngredients or that the University
     * already holds are skipped. For each cost, University workers are tried before warehouses. The
     * first successful move ends the search.
     */
    private static int moveOneMatchingStackTowardUniversity(IColony colony, BuildingUniversity university, IGlobalResearch research) {
        for (Object costObject : research.getCostList()) {
            if (!(costObject instanceof SizedIngredient ingredient)) {
                continue;
            }
            final Predicate<ItemStack> match = stack -> IGlobalResearch.isUniversityResearchMatch(stack, ingredient);
            // A result at or above the needed count means this cost is already covered; needing 8
            // and holding 8 moves on to the next cost.
            if (InventoryUtils.hasBuildingEnoughElseCount(university, match, ingredient.count()) >= ingredient.count()) {
                continue;
            }

            // Workers are asked before warehouses. If the University refuses a worker's stack,
            // this stays 0 and the warehouses are still tried for the same cost.
            int movedFromWorkers = pullFromUniversityWorkers(university, match);
            if (movedFromWorkers > 0) {
                return movedFromWorkers;
            }

            int movedFromWarehouses = pullFromWarehouses(colony, university, match);
            if (movedFromWarehouses > 0) {
                return movedFromWarehouses;
            }
        }
        return 0;
    }

    /**
     * Returns the count from the first assigned citizen whose entity is present and yields a
     * stack; a citizen without an entity counts as 0.
     */
    private static int pullFromUniversityWorkers(BuildingUniversity university, Predicate<ItemStack> match) {
        for (ICitizenData citizen : university.getAllAssignedCitizen()) {
            int moved = citizen.getEntity()
                .map(e -> extractFromCitizenIntoUniversity(e, university, match))
                .orElse(0);
            if (moved > 0) {
                return moved;
            }
        }
        return 0;
    }

    /**
     * Only the first non-empty matching slot is tried: it is extracted whole, and then the stack
     * either lands in the University or goes back to the citizen.
     */
    private static int extractFromCitizenIntoUniversity(AbstractEntityCitizen entity, BuildingUniversity university, Predicate<ItemStack> match) {
        IItemHandler handler = entity.getItemHandlerCitizen();
        List<Integer> slots = InventoryUtils.findAllSlotsInItemHandlerWith(handler, match);
        for (int slot : slots) {
            ItemStack inSlot = handler.getStackInSlot(slot);
            if (inSlot.isEmpty()) {
                continue;
            }
            // Extracting the slot's full count moves a whole stack per pass, so a cost of 64 can
            // be met in one pass by a single 64-item slot.
            ItemStack extracted = handler.extractItem(slot, inSlot.getCount(), false);
            if (extracted.isEmpty()) {
                continue;
            }
            // If the insert is refused, the extracted stack is put back into the citizen's own
            // inventory.
            if (InventoryUtils.addItemStackToProvider(university, extracted)) {
                return extracted.getCount();
            }
            ItemStack leftover = InventoryUtils.addItemStackToItemHandlerWithResult(handler, extracted);
            if (!leftover.isEmpty()) {
                // Whatever no longer fits in the citizen's inventory is dropped at the citizen's
                // position rather than deleted.
                entity.spawnAtLocation(leftover);
            }
            // Returning 0 here ends the search of this citizen, so later matching slots are not
            // tried.
            return 0;
        }
        return 0;
    }

    private static int pullFromWarehouses(IColony colony, BuildingUniversity university, Predicate<ItemStack> match) {
        // Scans the colony's warehouses in the building manager's order until one rack yields a
        // stack.
        for (IBuilding building : colony.getServerBuildingManager().getBuildings().values()) {
            if (building instanceof BuildingWareHouse) {
                int moved = extractOneStackFromBuildingRacksIntoUniversity((BuildingWareHouse) building, university, match);
                if (moved > 0) {
                    return moved;
                }
            }
        }
        return 0;
    }

    /**
     * Pulls one stack matching {@code match} from warehouse rack blocks and inserts into University via
     * {@link InventoryUtils#addItemStackToProvider}.
     */
    private static int extractOneStackFromBuildingRacksIntoUniversity(@NotNull BuildingWareHouse warehouse, BuildingUniversity university, Predicate<ItemStack> match) {
        final Level world = warehouse.getColony().getWorld();
        for (BlockPos containerPos : warehouse.getContainers()) {
            // Rack positions in unloaded chunks are skipped so the scan does not load them, and
            // block entities other than racks are ignored.
            if (!WorldUtil.isBlockLoaded(world, containerPos)) {
                continue;
            }
            BlockEntity be = world.getBlockEntity(containerPos);
            if (!(be instanceof AbstractTileEntityRack)) {
                continue;
            }
            AbstractTileEntityRack rack = (AbstractTileEntityRack) be;
            IItemHandler handler = rack.getInventory();
            List<Integer> slots = InventoryUtils.findAllSlotsInItemHandlerWith(handler, match);
            for (int slot : slots) {
                ItemStack inSlot = handler.getStackInSlot(slot);
                if (inSlot.isEmpty()) {
                    continue;
                }
                ItemStack extracted = handler.extractItem(slot, inSlot.getCount(), false);
                if (extracted.isEmpty()) {
                    continue;
                }
                if (InventoryUtils.addItemStackToProvider(university, extracted)) {
                    return extracted.getCount();
                }
                // A refused stack goes back to the same rack. Any part that no longer fits is only
                // logged and is not placed anywhere else.
                ItemStack leftover = InventoryUtils.addItemStackToItemHandlerWithResult(handler, extracted);
                if (!leftover.isEmpty()) {
                    MinecoloniesLive.LOGGER.warn(
                        "ResearchCostSupply: could not fully restore {} to warehouse rack at {} after failed insert into university at {}",
                        leftover,
                        containerPos,
                        university.getPosition());
                }
                // As with citizens, only the first matching slot is tried before this warehouse is
                // given up, and the caller then moves on to the next warehouse.
                return 0;
            }
        }
        return 0;
    }
}
