// Stand-in for the host (MineColonies): the resolver that hands requests to the players.
package com.minecolonies.api.colony.requestsystem.resolver.player;

import java.util.Collection;

import com.minecolonies.api.colony.requestsystem.token.IToken;

public interface IPlayerRequestResolver {
    Collection<IToken<?>> getAllAssignedRequests();
}
