// Stand-in for the host (MineColonies): one request, who made it, its state and its parent.
package com.minecolonies.core.colony.requestsystem;

import java.util.Optional;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.token.IToken;

public class StandardRequest<R extends IRequestable> implements IRequest<R> {
    private final IToken<?> id;
    private final IBuilding requester;
    private final R requested;
    private RequestState state = RequestState.CREATED;
    private IToken<?> parent;

    public StandardRequest(IToken<?> id, IBuilding requester, R requested) {
        this.id = id;
        this.requester = requester;
        this.requested = requested;
    }

    @Override
    public IToken<?> getId() {
        return id;
    }

    public IBuilding getRequester() {
        return requester;
    }

    @Override
    public R getRequest() {
        return requested;
    }

    @Override
    public RequestState getState() {
        return state;
    }

    public void setState(RequestState state) {
        this.state = state;
    }

    @Override
    public boolean hasParent() {
        return parent != null;
    }

    @Override
    public IToken<?> getParent() {
        return parent;
    }

    public void setParent(IToken<?> parent) {
        this.parent = parent;
    }

    @Override
    public <T> Optional<T> getRequestOfType(Class<T> type) {
        return type.isInstance(requested) ? Optional.of(type.cast(requested)) : Optional.empty();
    }

    @Override
    public String toString() {
        return "StandardRequest{id=" + id + ", state=" + state + ", requested=" + requested + "}";
    }
}
