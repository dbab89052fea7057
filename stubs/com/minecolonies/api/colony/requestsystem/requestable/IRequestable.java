// Stand-in for the host (MineColonies): something that can be requested.
package com.minecolonies.api.colony.requestsystem.requestable;

public interface IRequestable {
}
