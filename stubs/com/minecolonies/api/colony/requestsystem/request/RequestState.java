// Stand-in for the host (MineColonies): the life of a request.
package com.minecolonies.api.colony.requestsystem.request;

public enum RequestState {
    CREATED,
    REPORTED,
    ASSIGNED,
    IN_PROGRESS,
    COMPLETED,
    CANCELLED,
    OVERRULED
}
