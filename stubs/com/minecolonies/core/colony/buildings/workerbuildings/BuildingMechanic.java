// Stand-in for the host (MineColonies): the mechanic's hut, a crafter with a crafting module.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import net.minecraft.core.BlockPos;

public class BuildingMechanic extends AbstractBuilding {
    public BuildingMechanic(IColony colony, BlockPos position) {
        super(colony, position, 1);
        registerModule(new CraftingModule(this));
    }

    public static class CraftingModule extends AbstractCraftingBuildingModule.Crafting {
        public CraftingModule(AbstractBuilding building) {
            super(building);
        }
    }
}
