// Stand-in for the host (MineColonies): the stone smeltery, a crafter with a smelting module.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import net.minecraft.core.BlockPos;

public class BuildingStoneSmeltery extends AbstractBuilding {
    public BuildingStoneSmeltery(IColony colony, BlockPos position) {
        super(colony, position, 1);
        registerModule(new SmeltingModule(this));
    }

    public static class SmeltingModule extends AbstractCraftingBuildingModule.Smelting {
        public SmeltingModule(AbstractBuilding building) {
            super(building);
        }
    }
}
