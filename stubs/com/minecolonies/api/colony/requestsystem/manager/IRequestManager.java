// Stand-in for the host (MineColonies): a colony's requests by token, and who resolves them.
package com.minecolonies.api.colony.requestsystem.manager;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.resolver.player.IPlayerRequestResolver;
import com.minecolonies.api.colony.requestsystem.resolver.retrying.IRetryingRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;

public interface IRequestManager {
    IToken<?> createRequest(IBuilding requester, IRequestable requested);

    /** Null for a token this manager never issued. */
    IRequest<?> getRequestForToken(IToken<?> token);

    void updateRequestState(IToken<?> token, RequestState state);

    IPlayerRequestResolver getPlayerResolver();

    IRetryingRequestResolver getRetryingRequestResolver();
}
