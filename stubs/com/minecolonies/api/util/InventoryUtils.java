// Stand-in for the host (MineColonies): moves and counts items in item handlers and in buildings.
// A building's items are those in the racks at its container positions.
package com.minecolonies.api.util;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.tileentities.AbstractTileEntityRack;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class InventoryUtils {
    private InventoryUtils() {
    }

    public static List<IItemHandler> getItemHandlers(IBuilding building) {
        List<IItemHandler> handlers = new ArrayList<>();
        for (BlockPos pos : building.getContainers()) {
            if (building.getColony().getWorld().getBlockEntity(pos) instanceof AbstractTileEntityRack rack) {
                handlers.add(rack.getInventory());
            }
        }
        return handlers;
    }

    /** Counts matching items, stopping once the count reaches amount. */
    public static int hasBuildingEnoughElseCount(IBuilding building, Predicate<ItemStack> predicate, int amount) {
        int count = 0;
        for (IItemHandler handler : getItemHandlers(building)) {
            for (int slot : findAllSlotsInItemHandlerWith(handler, predicate)) {
                count += handler.getStackInSlot(slot).getCount();
                if (count >= amount) {
                    return count;
                }
            }
        }
        return count;
    }

    /** Removes all the stacks, or nothing when any of them is not fully there. */
    public static boolean removeStacksFromProvider(IBuilding building, List<ItemStack> stacks) {
        for (ItemStack stack : stacks) {
            if (hasBuildingEnoughElseCount(building, other -> ItemStack.isSameItem(other, stack), stack.getCount()) < stack.getCount()) {
                return false;
            }
        }
        for (ItemStack stack : stacks) {
            int remaining = stack.getCount();
            for (IItemHandler handler : getItemHandlers(building)) {
                for (int slot : findAllSlotsInItemHandlerWith(handler, other -> ItemStack.isSameItem(other, stack))) {
                    remaining -= handler.extractItem(slot, remaining, false).getCount();
                }
            }
        }
        return true;
    }

    /** Returns what did not fit. */
    public static ItemStack addItemStackToProviderWithResult(IBuilding building, ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (IItemHandler handler : getItemHandlers(building)) {
            remaining = addItemStackToItemHandlerWithResult(handler, remaining);
        }
        return remaining;
    }

    /** Adds the whole stack, or nothing when it does not all fit. */
    public static boolean addItemStackToProvider(IBuilding building, ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (IItemHandler handler : getItemHandlers(building)) {
            remaining = insert(handler, remaining, true);
        }
        if (!remaining.isEmpty()) {
            return false;
        }
        addItemStackToProviderWithResult(building, stack);
        return true;
    }

    public static List<Integer> findAllSlotsInItemHandlerWith(IItemHandler handler, Predicate<ItemStack> predicate) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            if (!handler.getStackInSlot(slot).isEmpty() && predicate.test(handler.getStackInSlot(slot))) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /** Fills stacks of the same item first, then empty slots; returns what did not fit. */
    public static ItemStack addItemStackToItemHandlerWithResult(IItemHandler handler, ItemStack stack) {
        return insert(handler, stack.copy(), false);
    }

    private static ItemStack insert(IItemHandler handler, ItemStack stack, boolean simulate) {
        ItemStack remaining = stack;
        for (int pass = 0; pass < 2; pass++) {
            for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); slot++) {
                if (handler.getStackInSlot(slot).isEmpty() == (pass == 1)) {
                    remaining = handler.insertItem(slot, remaining, simulate);
                }
            }
        }
        return remaining.isEmpty() ? ItemStack.EMPTY : remaining;
    }
}
