// Stand-in for the host (MineColonies): a work order kept by a colony's work manager.
package com.minecolonies.api.colony.workorders;

import net.minecraft.core.BlockPos;

public interface IServerWorkOrder {
    int getID();

    /** The work manager gives each new order its id. */
    void setID(int id);

    BlockPos getLocation();

    /** The builder hut working on this order; null while unclaimed. */
    BlockPos getClaimedBy();
}
