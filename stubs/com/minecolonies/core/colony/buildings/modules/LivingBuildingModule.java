// Stand-in for the host (MineColonies): marks a building citizens live in.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.core.colony.buildings.AbstractBuilding;

public class LivingBuildingModule extends AbstractBuildingModule {
    public LivingBuildingModule(AbstractBuilding building) {
        super(building);
    }
}
