// Stand-in for the host (MineColonies): a building's place, colony and level.
package com.minecolonies.core.colony.buildings;

import com.minecolonies.api.colony.IColony;

import net.minecraft.core.BlockPos;

public abstract class AbstractSchematicProvider {
    private final IColony colony;
    private final BlockPos position;
    private int buildingLevel;

    protected AbstractSchematicProvider(IColony colony, BlockPos position) {
        this.colony = colony;
        this.position = position;
    }

    public IColony getColony() {
        return colony;
    }

    public BlockPos getPosition() {
        return position;
    }

    public int getBuildingLevel() {
        return buildingLevel;
    }

    public void setBuildingLevel(int buildingLevel) {
        this.buildingLevel = buildingLevel;
    }

    public int getMaxBuildingLevel() {
        return 5;
    }
}
