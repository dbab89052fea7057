// Stand-in for the host (NeoForge): an inventory of slots that items go into and come out of.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);

    /** Returns what did not fit; with simulate, nothing changes. */
    ItemStack insertItem(int slot, ItemStack stack, boolean simulate);

    /** Returns what was taken; with simulate, nothing changes. */
    ItemStack extractItem(int slot, int amount, boolean simulate);
}
