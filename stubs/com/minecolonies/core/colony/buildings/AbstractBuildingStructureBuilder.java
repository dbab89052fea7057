// Stand-in for the host (MineColonies): a builder-type hut, with the resources its current build
// still needs.
package com.minecolonies.core.colony.buildings;

import java.util.LinkedHashMap;
import java.util.Map;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.buildings.utils.BuildingBuilderResource;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractBuildingStructureBuilder extends AbstractBuilding {
    private final Map<String, BuildingBuilderResource> neededResources = new LinkedHashMap<>();

    protected AbstractBuildingStructureBuilder(IColony colony, BlockPos position) {
        super(colony, position, 1);
    }

    /** True while a work order is claimed by this hut. */
    public boolean hasWorkOrder() {
        return getColony().getWorkManager().getWorkOrders().values().stream()
            .anyMatch(order -> getPosition().equals(order.getClaimedBy()));
    }

    public Map<String, BuildingBuilderResource> getNeededResources() {
        return neededResources;
    }

    public void addNeededResource(ItemStack stack, int amount) {
        neededResources.put(stack.getItem().toString(), new BuildingBuilderResource(stack, amount));
    }
}
