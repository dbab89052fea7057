// Stand-in for the host (MineColonies): a request for something, its state and its parent request.
package com.minecolonies.api.colony.requestsystem.request;

import java.util.Optional;

import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.token.IToken;

public interface IRequest<R extends IRequestable> {
    IToken<?> getId();

    R getRequest();

    RequestState getState();

    boolean hasParent();

    IToken<?> getParent();

    /** The requested thing, when it is of the given type. */
    <T> Optional<T> getRequestOfType(Class<T> type);
}
