// Stand-in for the host (MineColonies): a research of the global tree.
package com.minecolonies.core.research;

import java.util.ArrayList;
import java.util.List;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.research.IGlobalResearch;
import com.minecolonies.api.research.IResearchRequirement;
import com.minecolonies.api.util.InventoryUtils;
import com.minecolonies.core.colony.ColonyManager;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

public class GlobalResearch implements IGlobalResearch {
    private final ResourceLocation id;
    private final ResourceLocation branch;
    private final ResourceLocation parent;
    private final int depth;
    private final int sortOrder;
    private final List<SizedIngredient> costs;
    private final List<IResearchRequirement> requirements;
    private final List<ResourceLocation> children = new ArrayList<>();

    /** parent is null for a branch's primary research. */
    public GlobalResearch(ResourceLocation id, ResourceLocation branch, ResourceLocation parent, int depth, int sortOrder,
        List<SizedIngredient> costs, List<IResearchRequirement> requirements) {
        this.id = id;
        this.branch = branch;
        this.parent = parent;
        this.depth = depth;
        this.sortOrder = sortOrder;
        this.costs = costs;
        this.requirements = requirements;
    }

    @Override
    public ResourceLocation getId() {
        return id;
    }

    @Override
    public ResourceLocation getBranch() {
        return branch;
    }

    public ResourceLocation getParent() {
        return parent;
    }

    @Override
    public int getDepth() {
        return depth;
    }

    @Override
    public int getSortOrder() {
        return sortOrder;
    }

    @Override
    public List<SizedIngredient> getCostList() {
        return costs;
    }

    @Override
    public List<IResearchRequirement> getResearchRequirements() {
        return requirements;
    }

    @Override
    public List<ResourceLocation> getChildren() {
        return children;
    }

    @Override
    public boolean canResearch(IBuilding university, LocalResearchTree tree) {
        return !tree.isStarted(id) && (parent == null || tree.isComplete(parent)) && depth <= university.getBuildingLevel();
    }

    @Override
    public boolean hasEnoughResources(Player player, BlockPos universityPos) {
        IBuilding building = ColonyManager.INSTANCE.getBuilding(player.level(), universityPos);
        if (building == null) {
            return false;
        }
        for (SizedIngredient cost : costs) {
            if (InventoryUtils.hasBuildingEnoughElseCount(building, cost.ingredient(), cost.count()) < cost.count()) {
                return false;
            }
        }
        return true;
    }
}
