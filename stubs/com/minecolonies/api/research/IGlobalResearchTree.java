// Stand-in for the host (MineColonies): every research, by branch.
package com.minecolonies.api.research;

import java.util.List;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.research.GlobalResearchTree;

import net.minecraft.resources.ResourceLocation;

public interface IGlobalResearchTree {
    static IGlobalResearchTree getInstance() {
        return GlobalResearchTree.INSTANCE;
    }

    List<ResourceLocation> getBranches();

    /** The branch's research without a parent. */
    List<ResourceLocation> getPrimaryResearch(ResourceLocation branch);

    IGlobalResearch getResearch(ResourceLocation branch, ResourceLocation id);

    boolean isResearchRequirementsFulfilled(List<IResearchRequirement> requirements, IColony colony);
}
