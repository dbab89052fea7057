// Stand-in for the host (MineColonies): a colony building with modules, assigned citizens, the racks
// that hold its items and the requests it made.
package com.minecolonies.core.colony.buildings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.core.colony.buildings.modules.AbstractBuildingModule;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import net.minecraft.core.BlockPos;

public abstract class AbstractBuilding extends AbstractSchematicProvider implements IBuilding {
    private final int citizenCapacity;
    private final List<AbstractBuildingModule> modules = new ArrayList<>();
    private final Set<ICitizenData> assigned = new LinkedHashSet<>();
    private final List<BlockPos> containers = new ArrayList<>();
    private final List<IToken<?>> requests = new ArrayList<>();

    /** A building with a citizen capacity of 0 takes no citizens. */
    protected AbstractBuilding(IColony colony, BlockPos position, int citizenCapacity) {
        super(colony, position);
        this.citizenCapacity = citizenCapacity;
    }

    protected void registerModule(AbstractBuildingModule module) {
        modules.add(module);
    }

    @Override
    public boolean hasModule(Class<? extends AbstractBuildingModule> type) {
        return getFirstModuleOccurance(type) != null;
    }

    public <T> T getFirstModuleOccurance(Class<T> type) {
        for (AbstractBuildingModule module : modules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        return null;
    }

    @Override
    public List<BlockPos> getContainers() {
        return Collections.unmodifiableList(containers);
    }

    public void addContainerPosition(BlockPos pos) {
        containers.add(pos);
    }

    @Override
    public boolean canAssignCitizens() {
        return citizenCapacity > 0;
    }

    public boolean assignCitizen(ICitizenData citizen) {
        return assigned.size() < citizenCapacity && assigned.add(citizen);
    }

    public boolean removeCitizen(ICitizenData citizen) {
        return assigned.remove(citizen);
    }

    @Override
    public Set<ICitizenData> getAllAssignedCitizen() {
        return Collections.unmodifiableSet(assigned);
    }

    @Override
    public boolean isPendingConstruction() {
        return getColony().getWorkManager().getWorkOrders().values().stream()
            .anyMatch(order -> order instanceof WorkOrderBuilding && order.getLocation().equals(getPosition()));
    }

    /** The first level of a building needs no builder of any particular level. */
    @Override
    public boolean canBeBuiltByBuilder(int newLevel) {
        return newLevel <= 1;
    }

    /**
     * The async flag is ignored in this stub, unlike MineColonies, where it marks the request as
     * one the requesting citizen does not wait for.
     */
    @Override
    public IToken<?> createRequest(IRequestable requested, boolean async) {
        IToken<?> token = getColony().getRequestManager().createRequest(this, requested);
        requests.add(token);
        return token;
    }

    @Override
    public Map<Class<?>, Collection<IToken<?>>> getOpenRequestsByRequestableType() {
        Map<Class<?>, Collection<IToken<?>>> open = new LinkedHashMap<>();
        for (IToken<?> token : requests) {
            IRequest<?> request = getColony().getRequestManager().getRequestForToken(token);
            RequestState state = request.getState();
            if (state != RequestState.COMPLETED && state != RequestState.CANCELLED && state != RequestState.OVERRULED) {
                open.computeIfAbsent(request.getRequest().getClass(), ignored -> new ArrayList<>()).add(token);
            }
        }
        return open;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + getPosition().toShortString() + " level " + getBuildingLevel();
    }
}
