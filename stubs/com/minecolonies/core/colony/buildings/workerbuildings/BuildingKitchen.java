// Stand-in for the host (MineColonies): the kitchen, a crafter with crafting and smelting modules.
package com.minecolonies.core.colony.buildings.workerbuildings;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.buildings.modules.AbstractCraftingBuildingModule;

import net.minecraft.core.BlockPos;

public class BuildingKitchen extends AbstractBuilding {
    public BuildingKitchen(IColony colony, BlockPos position) {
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
