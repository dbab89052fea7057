// Stand-in for the host (MineColonies): an order to build, upgrade, repair or remove a building.
package com.minecolonies.core.colony.workorders;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.workorders.IServerWorkOrder;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder;

import net.minecraft.core.BlockPos;

public class WorkOrderBuilding implements IServerWorkOrder {
    private final WorkOrderType type;
    private final BlockPos location;
    private final int targetLevel;
    private int id;
    private BlockPos claimedBy;
    private int priority;
    private int progress;

    private WorkOrderBuilding(WorkOrderType type, BlockPos location, int targetLevel) {
        this.type = type;
        this.location = location;
        this.targetLevel = targetLevel;
    }

    /** Building and upgrading aim one level above the building's; repairs and removals stay. */
    public static WorkOrderBuilding create(WorkOrderType type, IBuilding building) {
        int level = building.getBuildingLevel();
        return new WorkOrderBuilding(type, building.getPosition(), type == WorkOrderType.BUILD || type == WorkOrderType.UPGRADE ? level + 1 : level);
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    public WorkOrderType getWorkOrderType() {
        return type;
    }

    @Override
    public BlockPos getLocation() {
        return location;
    }

    public int getTargetLevel() {
        return targetLevel;
    }

    @Override
    public BlockPos getClaimedBy() {
        return claimedBy;
    }

    public void setClaimedBy(BlockPos claimedBy) {
        this.claimedBy = claimedBy;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** Counts one tick of building work and returns the total. */
    public int addProgress() {
        return ++progress;
    }

    /** True when the colony has a builder hut with a citizen at the level or above. */
    public boolean canBeResolved(IColony colony, int level) {
        return colony.getServerBuildingManager().getBuildings().values().stream()
            .anyMatch(building -> building instanceof BuildingBuilder && !building.getAllAssignedCitizen().isEmpty() && building.getBuildingLevel() >= level);
    }

    @Override
    public String toString() {
        return "WorkOrderBuilding{id=" + id + ", " + type + " " + location.toShortString() + " to level " + targetLevel
            + (claimedBy == null ? "" : ", claimed by " + claimedBy.toShortString()) + "}";
    }
}
