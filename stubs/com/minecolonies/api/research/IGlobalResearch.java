// Stand-in for the host (MineColonies): a research of the global tree, with its costs and place.
package com.minecolonies.api.research;

import java.util.List;

import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.core.research.LocalResearchTree;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

public interface IGlobalResearch {
    ResourceLocation getId();

    ResourceLocation getBranch();

    int getDepth();

    int getSortOrder();

    List<SizedIngredient> getCostList();

    List<IResearchRequirement> getResearchRequirements();

    List<ResourceLocation> getChildren();

    /** Not started or done yet, its parent done (or none), and its depth within the university's level. */
    boolean canResearch(IBuilding university, LocalResearchTree tree);

    /** Whether the building at the position holds every cost. */
    boolean hasEnoughResources(Player player, BlockPos universityPos);

    static boolean isUniversityResearchMatch(ItemStack stack, SizedIngredient cost) {
        return cost.ingredient().test(stack);
    }
}
