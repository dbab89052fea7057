// Stand-in for the host (MineColonies): a colony's research, in progress and done. Beginning a
// research takes its costs from the university.
package com.minecolonies.core.research;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.research.IGlobalResearch;
import com.minecolonies.api.util.InventoryUtils;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalResearchTree {
    private static final Logger LOGGER = LoggerFactory.getLogger(LocalResearchTree.class);

    private final Set<ResourceLocation> inProgress = new LinkedHashSet<>();
    private final Set<ResourceLocation> complete = new LinkedHashSet<>();

    public List<ResourceLocation> getResearchInProgress() {
        return List.copyOf(inProgress);
    }

    public boolean isStarted(ResourceLocation id) {
        return inProgress.contains(id) || complete.contains(id);
    }

    public boolean isComplete(ResourceLocation id) {
        return complete.contains(id);
    }

    /** Does nothing unless the research may start and the university holds every cost. */
    public void attemptBeginResearch(Player player, IColony colony, IBuilding university, IGlobalResearch research) {
        if (!research.canResearch(university, this) || !research.hasEnoughResources(player, university.getPosition())) {
            return;
        }
        for (SizedIngredient cost : research.getCostList()) {
            int remaining = cost.count();
            for (IItemHandler handler : InventoryUtils.getItemHandlers(university)) {
                for (int slot : InventoryUtils.findAllSlotsInItemHandlerWith(handler, cost.ingredient())) {
                    remaining -= handler.extractItem(slot, remaining, false).getCount();
                }
            }
        }
        inProgress.add(research.getId());
        LOGGER.info("Colony {} began research {} at {}, paid by {}", colony.getID(), research.getId(),
            university.getPosition().toShortString(), player.getGameProfile().getName());
    }
}
