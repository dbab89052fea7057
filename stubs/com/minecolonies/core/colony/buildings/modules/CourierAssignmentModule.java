// Stand-in for the host (MineColonies): the couriers assigned to a warehouse, in assignment order.
// A warehouse takes as many couriers as its level.
package com.minecolonies.core.colony.buildings.modules;

import java.util.ArrayList;
import java.util.List;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

public class CourierAssignmentModule extends AbstractBuildingModule {
    private final List<ICitizenData> couriers = new ArrayList<>();

    public CourierAssignmentModule(AbstractBuilding building) {
        super(building);
    }

    public List<ICitizenData> getAssignedCitizen() {
        return List.copyOf(couriers);
    }

    public boolean isFull() {
        return couriers.size() >= building.getBuildingLevel();
    }

    public boolean assignCitizen(ICitizenData citizen) {
        if (couriers.contains(citizen) || isFull()) {
            return false;
        }
        return couriers.add(citizen);
    }

    public boolean removeCitizen(ICitizenData citizen) {
        return couriers.remove(citizen);
    }
}
