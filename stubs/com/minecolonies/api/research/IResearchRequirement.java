// Stand-in for the host (MineColonies): a condition a colony must meet before a research starts.
package com.minecolonies.api.research;

import com.minecolonies.api.colony.IColony;

public interface IResearchRequirement {
    boolean isFulfilled(IColony colony);
}
