// Stand-in for the host (MineColonies): what every building shows: its place and level.
package com.minecolonies.api.colony.buildings;

import net.minecraft.core.BlockPos;

public interface ICommonBuilding {
    int getBuildingLevel();

    int getMaxBuildingLevel();

    BlockPos getPosition();
}
