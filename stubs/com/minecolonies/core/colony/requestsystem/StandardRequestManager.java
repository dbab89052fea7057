// Stand-in for the host (MineColonies): a colony's requests. No worker resolves anything here, so a
// new crafting request waits unassigned in CREATED, and any other request goes to the players (the
// player resolver) and is IN_PROGRESS. A finished request leaves its resolver.
package com.minecolonies.core.colony.requestsystem;

import java.util.LinkedHashMap;
import java.util.Map;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.requestable.crafting.AbstractCrafting;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StandardRequestManager implements IRequestManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(StandardRequestManager.class);

    private final Map<IToken<?>, StandardRequest<?>> requests = new LinkedHashMap<>();
    private final AssignedRequestsResolver playerResolver = new AssignedRequestsResolver();
    private final AssignedRequestsResolver retryingResolver = new AssignedRequestsResolver();

    @Override
    public IToken<?> createRequest(IBuilding requester, IRequestable requested) {
        StandardRequest<?> request = new StandardRequest<>(new StandardToken(), requester, requested);
        requests.put(request.getId(), request);
        if (!(requested instanceof AbstractCrafting)) {
            playerResolver.assign(request.getId());
            request.setState(RequestState.IN_PROGRESS);
        }
        LOGGER.info("{} requested {} ({} {})", requester, requested, request.getId(), request.getState());
        return request.getId();
    }

    @Override
    public IRequest<?> getRequestForToken(IToken<?> token) {
        return requests.get(token);
    }

    @Override
    public void updateRequestState(IToken<?> token, RequestState state) {
        StandardRequest<?> request = requests.get(token);
        if (request == null) {
            throw new IllegalArgumentException("Unknown request " + token);
        }
        request.setState(state);
        LOGGER.info("Request {} for {} is now {}", token, request.getRequest(), state);
        if (state == RequestState.COMPLETED || state == RequestState.CANCELLED || state == RequestState.OVERRULED) {
            playerResolver.unassign(token);
            retryingResolver.unassign(token);
        }
    }

    @Override
    public AssignedRequestsResolver getPlayerResolver() {
        return playerResolver;
    }

    @Override
    public AssignedRequestsResolver getRetryingRequestResolver() {
        return retryingResolver;
    }
}
