// Stand-in for the host (Minecraft): a block with data at a position; on its own it holds no items.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public class BlockEntity {
    private final BlockPos pos;

    public BlockEntity(BlockPos pos) {
        this.pos = pos;
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    /** Marks the block for saving; this stand-in saves no blocks. */
    public void setChanged() {
    }
}
