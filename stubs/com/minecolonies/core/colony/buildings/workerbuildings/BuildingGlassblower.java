// Stand-in for the host (MineColonies): the glassblower's hut, a crafter with crafting and smelting modules.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import net.minecraft.core.BlockPos;

public class BuildingGlassblower extends AbstractBuilding {
    public BuildingGlassblower(IColony colony, BlockPos position) {
        super(colony, position, 1);
        registerModule(new CraftingModule(this));
        registerModule(new SmeltingModule(this));
    }

    public static class CraftingModule extends AbstractCraftingBuildingModule.Crafting {
        public CraftingModule(AbstractBuilding building) {
            super(building);
        }
    }

    public static class SmeltingModule extends AbstractCraftingBuildingModule.Smelting {
        public SmeltingModule(AbstractBuilding building) {
            super(building);
        }
    }
}
