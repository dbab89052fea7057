// Stand-in for the host (MineColonies): a part of a building.
package com.minecolonies.core.colony.buildings.modules;

import com.minecolonies.core.colony.buildings.AbstractBuilding;

public abstract class AbstractBuildingModule {
    protected final AbstractBuilding building;

    protected AbstractBuildingModule(AbstractBuilding building) {
        this.building = building;
    }
}
