// Stand-in for the host (MineColonies): a rack block that stores a building's items.
package com.minecolonies.api.tileentities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;

public abstract class AbstractTileEntityRack extends BlockEntity {
    protected AbstractTileEntityRack(BlockPos pos) {
        super(pos);
    }

    public abstract ItemStackHandler getInventory();
}
