// Stand-in for the host (MineColonies): the resolver holding requests to try again later.
package com.minecolonies.api.colony.requestsystem.resolver.retrying;

import java.util.Collection;

import com.minecolonies.api.colony.requestsystem.token.IToken;

public interface IRetryingRequestResolver {
    Collection<IToken<?>> getAllAssignedRequests();
}
