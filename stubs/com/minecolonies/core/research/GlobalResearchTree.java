// Stand-in for the host (MineColonies): every research by branch, as the game's data defines them.
package com.minecolonies.core.research;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.research.IGlobalResearch;
import com.minecolonies.api.research.IGlobalResearchTree;
import com.minecolonies.api.research.IResearchRequirement;

import net.minecraft.resources.ResourceLocation;

public final class GlobalResearchTree implements IGlobalResearchTree {
    public static final GlobalResearchTree INSTANCE = new GlobalResearchTree();

    private final Map<ResourceLocation, Map<ResourceLocation, GlobalResearch>> branches = new LinkedHashMap<>();

    private GlobalResearchTree() {
    }

    /** Adds or replaces a research and lists it among its parent's children. */
    public void addResearch(GlobalResearch research) {
        Map<ResourceLocation, GlobalResearch> branch = branches.computeIfAbsent(research.getBranch(), ignored -> new LinkedHashMap<>());
        branch.put(research.getId(), research);
        GlobalResearch parent = research.getParent() == null ? null : branch.get(research.getParent());
        if (parent != null && !parent.getChildren().contains(research.getId())) {
            parent.getChildren().add(research.getId());
        }
    }

    @Override
    public List<ResourceLocation> getBranches() {
        return new ArrayList<>(branches.keySet());
    }

    @Override
    public List<ResourceLocation> getPrimaryResearch(ResourceLocation branch) {
        return branches.getOrDefault(branch, Map.of()).values().stream()
            .filter(research -> research.getParent() == null)
            .map(GlobalResearch::getId)
            .toList();
    }

    @Override
    public IGlobalResearch getResearch(ResourceLocation branch, ResourceLocation id) {
        return branches.getOrDefault(branch, Map.of()).get(id);
    }

    @Override
    public boolean isResearchRequirementsFulfilled(List<IResearchRequirement> requirements, IColony colony) {
        return requirements.stream().allMatch(requirement -> requirement.isFulfilled(colony));
    }
}
