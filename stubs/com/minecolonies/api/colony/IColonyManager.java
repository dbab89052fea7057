// Stand-in for the host (MineColonies): finds colonies by level and position.
package com.minecolonies.api.colony;

import java.util.List;

import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.core.colony.ColonyManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public interface IColonyManager {
    static IColonyManager getInstance() {
        return ColonyManager.INSTANCE;
    }

    List<IColony> getColonies(Level level);

    /** The colony whose centre is nearest, at any distance; null when the level has none. */
    IColony getClosestColony(Level level, BlockPos pos);

    IRecipeManager getRecipeManager();
}
