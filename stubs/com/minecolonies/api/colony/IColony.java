// Stand-in for the host (MineColonies): a colony in a level, with its citizens, buildings, requests,
// work orders, research and permissions.
package com.minecolonies.api.colony;

import java.util.List;

import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.core.colony.managers.CitizenManager;
import com.minecolonies.core.colony.managers.RegisteredStructureManager;
import com.minecolonies.core.colony.managers.WorkManager;
import com.minecolonies.core.colony.permissions.Permissions;
import com.minecolonies.core.research.ResearchManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public interface IColony {
    int getID();

    String getName();

    BlockPos getCenter();

    Level getWorld();

    Permissions getPermissions();

    RegisteredStructureManager getServerBuildingManager();

    CitizenManager getCitizenManager();

    WorkManager getWorkManager();

    IRequestManager getRequestManager();

    ResearchManager getResearchManager();

    void markDirty();

    /** Online players in the colony's level whose rank manages the colony. */
    List<Player> getImportantMessageEntityPlayers();

    /** Online players in the colony's level who hold any rank in it. */
    List<Player> getMessagePlayerEntities();
}
