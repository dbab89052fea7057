// Stand-in for the host (MineColonies): a colony's work orders by id; each new order gets the next
// id. It also stands in for the builders' work: an order claimed by a builder hut with a citizen is
// finished after BUILD_TICKS ticks, raising the building to the order's level and removing the order.
package com.minecolonies.core.colony.managers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.workorders.IServerWorkOrder;
import com.minecolonies.core.colony.buildings.AbstractBuilding;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkManager {
    public static final int BUILD_TICKS = 1200;
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkManager.class);

    private final Map<Integer, IServerWorkOrder> workOrders = new LinkedHashMap<>();
    private int nextId = 1;

    public void addWorkOrder(IServerWorkOrder order, boolean readingFromNbt) {
        if (!readingFromNbt) {
            order.setID(nextId++);
        }
        workOrders.put(order.getID(), order);
    }

    public Map<Integer, IServerWorkOrder> getWorkOrders() {
        return Collections.unmodifiableMap(workOrders);
    }

    public IServerWorkOrder getWorkOrder(int id) {
        return workOrders.get(id);
    }

    public void removeWorkOrder(int id) {
        workOrders.remove(id);
    }

    public void tick(IColony colony) {
        for (IServerWorkOrder order : List.copyOf(workOrders.values())) {
            if (!(order instanceof WorkOrderBuilding building) || order.getClaimedBy() == null) {
                continue;
            }
            IBuilding builder = colony.getServerBuildingManager().getBuilding(order.getClaimedBy());
            if (builder == null || builder.getAllAssignedCitizen().isEmpty() || building.addProgress() < BUILD_TICKS) {
                continue;
            }
            if (colony.getServerBuildingManager().getBuilding(order.getLocation()) instanceof AbstractBuilding target) {
                target.setBuildingLevel(building.getTargetLevel());
            }
            removeWorkOrder(order.getID());
            LOGGER.info("Builder at {} finished work order {}: building at {} is now level {}",
                order.getClaimedBy().toShortString(), order.getID(), order.getLocation().toShortString(), building.getTargetLevel());
        }
    }
}
