// Stand-in for the host (MineColonies): the warehouse; its racks hold the colony's stock and couriers are assigned to it.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.CourierAssignmentModule;

import net.minecraft.core.BlockPos;

public class BuildingWareHouse extends AbstractBuilding {
    public BuildingWareHouse(IColony colony, BlockPos position) {
        super(colony, position, 1);
        registerModule(new CourierAssignmentModule(this));
    }
}
