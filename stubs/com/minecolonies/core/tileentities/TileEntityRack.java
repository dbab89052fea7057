// Stand-in for the host (MineColonies): a rack of 27 slots.
package com.minecolonies.core.tileentities;

import com.minecolonies.api.tileentities.AbstractTileEntityRack;

import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.items.ItemStackHandler;

public class TileEntityRack extends AbstractTileEntityRack {
    private final ItemStackHandler inventory = new ItemStackHandler(27);

    public TileEntityRack(BlockPos pos) {
        super(pos);
    }

    @Override
    public ItemStackHandler getInventory() {
        return inventory;
    }
}
