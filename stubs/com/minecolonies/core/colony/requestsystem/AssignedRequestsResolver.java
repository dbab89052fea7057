// Stand-in for the host (MineColonies): a resolver and the requests assigned to it; it stands for the
// player resolver and for the retrying resolver.
package com.minecolonies.core.colony.requestsystem;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.minecolonies.api.colony.requestsystem.resolver.player.IPlayerRequestResolver;
import com.minecolonies.api.colony.requestsystem.resolver.retrying.IRetryingRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;

public class AssignedRequestsResolver implements IPlayerRequestResolver, IRetryingRequestResolver {
    private final Set<IToken<?>> assigned = new LinkedHashSet<>();

    public void assign(IToken<?> token) {
        assigned.add(token);
    }

    public void unassign(IToken<?> token) {
        assigned.remove(token);
    }

    @Override
    public Collection<IToken<?>> getAllAssignedRequests() {
        return List.copyOf(assigned);
    }
}
