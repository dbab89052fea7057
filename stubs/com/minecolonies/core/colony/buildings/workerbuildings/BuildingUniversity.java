// Stand-in for the host (MineColonies): the university, where research is started and its costs are kept.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.core.BlockPos;

public class BuildingUniversity extends AbstractBuilding {
    public BuildingUniversity(IColony colony, BlockPos position) {
        super(colony, position, 2);
    }
}
