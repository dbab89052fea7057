/*
 * Moves items from supply chests in import mode into their colony's warehouses on a fixed
 * server-tick interval. On each run it visits every loaded level. For each level it prunes stale
 * links in the shared registry, then takes the import links for that dimension. It resolves each
 * link's colony and that colony's warehouses, and moves a small batch from the chest. The batch is
 * limited to one successfully moved stack per chest per run, and a stack may be only partly moved.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.util.InventoryUtils;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "minecolonieslive")
public final class SupplyChestSync
{
    /**
     * 200 ticks is every 10 seconds at the normal 20 ticks per second.
     */
    private static final int IMPORT_INTERVAL_TICKS = 200;
    /**
     * At most this many source slots per chest are reduced in one run; slots that no warehouse
     * accepts do not count toward the cap.
     */
    private static final int MAX_STACKS_PER_CHEST = 1;

    private SupplyChestSync()
    {
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event)
    {
        if (event.getServer().getTickCount() % IMPORT_INTERVAL_TICKS != 0)
        {
            return;
        }

        IColonyManager colonyManager = IColonyManager.getInstance();
        for (ServerLevel level : event.getServer().getAllLevels())
        {
            SupplyChestRegistry registry = SupplyChestRegistry.get(level);
            // Pruning runs before the import list is read, so links to broken containers in loaded
            // chunks are not visited this run.
            registry.removeStaleRefs(level);

            List<SupplyChestRegistry.SupplyChestRef> importRefs = registry.refsForImport(level.dimension());
            if (importRefs.isEmpty())
            {
                continue;
            }

            // Only colonies in this level are mapped, so an import link whose colony id belongs to
            // a colony in another level finds no colony and is skipped.
            Map<Integer, IColony> coloniesById = new HashMap<>();
            for (IColony colony : colonyManager.getColonies(level))
            {
                coloniesById.put(colony.getID(), colony);
            }

            // Warehouse lists are built lazily, once per colony for each level's pass, and shared
            // by all that colony's chests.
            Map<Integer, List<BuildingWareHouse>> warehousesByColony = new HashMap<>();
            for (SupplyChestRegistry.SupplyChestRef ref : importRefs)
            {
                IColony colony = coloniesById.get(ref.colonyId());
                // Chests in unloaded chunks are skipped, so a run does not touch a container whose
                // chunk is not loaded.
                if (colony == null || !level.hasChunkAt(ref.pos()))
                {
                    continue;
                }

                List<BuildingWareHouse> warehouses = warehousesByColony.computeIfAbsent(ref.colonyId(), ignored -> warehouses(colony));
                if (warehouses.isEmpty())
                {
                    continue;
                }

                Container source = SupplyChestRegistry.getContainer(level, ref.pos());
                if (source != null)
                {
                    moveSmallBatch(source, warehouses);
                }
            }
        }
    }

    private static List<BuildingWareHouse> warehouses(final IColony colony)
    {
        List<BuildingWareHouse> result = new ArrayList<>();
        for (Object building : colony.getServerBuildingManager().getBuildings().values())
        {
            if (building instanceof BuildingWareHouse warehouse)
            {
                result.add(warehouse);
            }
        }
        return result;
    }

    /**
     * Walks slots in order until one stack has been at least partly moved. For example, if a slot
     * holds 64 items and the warehouses take 40, the remainder is 24, moved is 40, and the slot is
     * left with 24.
     */
    private static void moveSmallBatch(final Container source, final List<BuildingWareHouse> warehouses)
    {
        int movedStacks = 0;
        for (int slot = 0; slot < source.getContainerSize() && movedStacks < MAX_STACKS_PER_CHEST; slot++)
        {
            ItemStack sourceStack = source.getItem(slot);
            if (sourceStack.isEmpty())
            {
                continue;
            }

            // Insertion works on a copy, and the source slot is reduced afterwards by exactly the
            // amount the warehouses accepted.
            ItemStack toMove = sourceStack.copy();
            ItemStack remainder = insertIntoWarehouses(warehouses, toMove);
            int moved = toMove.getCount() - (remainder.isEmpty() ? 0 : remainder.getCount());
            // A stack that fits nowhere is skipped so the next slot can still be tried this run.
            if (moved <= 0)
            {
                continue;
            }

            sourceStack.shrink(moved);
            // The reduced stack is written back with setItem, and setChanged marks the container
            // as modified.
            source.setItem(slot, sourceStack);
            source.setChanged();
            movedStacks++;
        }
    }

    /**
     * Offers the stack to each warehouse in turn, passing the leftover along. It stops early with
     * EMPTY once everything fits, and otherwise returns what no warehouse accepted.
     */
    private static ItemStack insertIntoWarehouses(final List<BuildingWareHouse> warehouses, final ItemStack stack)
    {
        ItemStack remaining = stack.copy();
        for (BuildingWareHouse warehouse : warehouses)
        {
            if (remaining.isEmpty())
            {
                return ItemStack.EMPTY;
            }

            remaining = InventoryUtils.addItemStackToProviderWithResult(warehouse, remaining);
        }
        return remaining;
    }
}
