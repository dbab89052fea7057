// Stand-in for the host (MineColonies): a colony building on the server.
package com.minecolonies.api.colony.buildings;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.buildings.modules.AbstractBuildingModule;

import net.minecraft.core.BlockPos;

public interface IBuilding extends ICommonBuilding {
    IColony getColony();

    /** Positions of the racks and chests that hold the building's items. */
    List<BlockPos> getContainers();

    boolean canAssignCitizens();

    Set<ICitizenData> getAllAssignedCitizen();

    /** True while a building work order targets this building. */
    boolean isPendingConstruction();

    /** Whether any builder, whatever its level, may build this building to the given level. */
    boolean canBeBuiltByBuilder(int newLevel);

    boolean hasModule(Class<? extends AbstractBuildingModule> type);

    /** This building's open requests, by the requestable's type. */
    Map<Class<?>, Collection<IToken<?>>> getOpenRequestsByRequestableType();

    IToken<?> createRequest(IRequestable requested, boolean async);
}
