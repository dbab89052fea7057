// Stand-in for the host (MineColonies): all colonies, per level. Colony ids count up from 1 and are
// never reused while the game runs. Each server tick it ticks the colonies of that server.
package com.minecolonies.core.colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.core.colony.managers.RecipeManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class ColonyManager implements IColonyManager {
    public static final ColonyManager INSTANCE = new ColonyManager();

    private final List<Colony> colonies = new ArrayList<>();
    private final RecipeManager recipeManager = new RecipeManager();
    private int nextId = 1;

    private ColonyManager() {
        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, this::onServerTick);
    }

    public Colony createColony(ServerLevel level, String name, BlockPos center, ServerPlayer owner) {
        Colony colony = new Colony(nextId++, name, level, center);
        colony.getPermissions().setOwner(owner);
        colonies.add(colony);
        return colony;
    }

    @Override
    public List<IColony> getColonies(Level level) {
        List<IColony> result = new ArrayList<>();
        for (Colony colony : colonies) {
            if (colony.getWorld() == level) {
                result.add(colony);
            }
        }
        return result;
    }

    @Override
    public IColony getClosestColony(Level level, BlockPos pos) {
        return getColonies(level).stream().min(Comparator.comparingDouble(colony -> colony.getCenter().distSqr(pos))).orElse(null);
    }

    /** The building at the position in any colony of the level, or null. */
    public IBuilding getBuilding(Level level, BlockPos pos) {
        for (IColony colony : getColonies(level)) {
            IBuilding building = colony.getServerBuildingManager().getBuilding(pos);
            if (building != null) {
                return building;
            }
        }
        return null;
    }

    @Override
    public IRecipeManager getRecipeManager() {
        return recipeManager;
    }

    private void onServerTick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            for (IColony colony : getColonies(level)) {
                // Only the work manager of each colony runs on each tick here, whereas
                // MineColonies' own colonies also tick their buildings, citizens and other
                // managers.
                colony.getWorkManager().tick(colony);
            }
        }
    }
}
