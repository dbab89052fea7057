// Stand-in for the host (MineColonies): the builder's hut; its citizen builds the work orders the hut claims.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;

import net.minecraft.core.BlockPos;

public class BuildingBuilder extends AbstractBuildingStructureBuilder {
    public BuildingBuilder(IColony colony, BlockPos position) {
        super(colony, position);
    }
}
