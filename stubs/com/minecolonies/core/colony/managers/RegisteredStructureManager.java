// Stand-in for the host (MineColonies): a colony's buildings by position, in the order they were built.
package com.minecolonies.core.colony.managers;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.minecolonies.api.colony.buildings.IBuilding;

import net.minecraft.core.BlockPos;

public class RegisteredStructureManager {
    private final Map<BlockPos, IBuilding> buildings = new LinkedHashMap<>();

    public <B extends IBuilding> B addNewBuilding(B building) {
        buildings.put(building.getPosition(), building);
        return building;
    }

    public void removeBuilding(BlockPos pos) {
        buildings.remove(pos);
    }

    public Map<BlockPos, IBuilding> getBuildings() {
        return Collections.unmodifiableMap(buildings);
    }

    public IBuilding getBuilding(BlockPos pos) {
        return buildings.get(pos);
    }
}
