// Stand-in for the host (MineColonies): one colony and its managers.
package com.minecolonies.core.colony;

import java.util.List;
import java.util.function.Predicate;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.permissions.Rank;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.core.colony.managers.CitizenManager;
import com.minecolonies.core.colony.managers.RegisteredStructureManager;
import com.minecolonies.core.colony.managers.WorkManager;
import com.minecolonies.core.colony.permissions.Permissions;
import com.minecolonies.core.colony.requestsystem.StandardRequestManager;
import com.minecolonies.core.research.ResearchManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Colony implements IColony {
    private final int id;
    private final String name;
    private final ServerLevel level;
    private final BlockPos center;
    private final Permissions permissions = new Permissions();
    private final RegisteredStructureManager buildings = new RegisteredStructureManager();
    private final CitizenManager citizens = new CitizenManager(this);
    private final WorkManager workManager = new WorkManager();
    private final StandardRequestManager requestManager = new StandardRequestManager();
    private final ResearchManager researchManager = new ResearchManager();
    private int dirtyCount;

    public Colony(int id, String name, ServerLevel level, BlockPos center) {
        this.id = id;
        this.name = name;
        this.level = level;
        this.center = center;
    }

    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public BlockPos getCenter() {
        return center;
    }

    @Override
    public Level getWorld() {
        return level;
    }

    @Override
    public Permissions getPermissions() {
        return permissions;
    }

    @Override
    public RegisteredStructureManager getServerBuildingManager() {
        return buildings;
    }

    @Override
    public CitizenManager getCitizenManager() {
        return citizens;
    }

    @Override
    public WorkManager getWorkManager() {
        return workManager;
    }

    @Override
    public IRequestManager getRequestManager() {
        return requestManager;
    }

    @Override
    public ResearchManager getResearchManager() {
        return researchManager;
    }

    /**
     * This stub only counts calls, unlike MineColonies, which flags the colony so its data is
     * saved.
     */
    @Override
    public void markDirty() {
        dirtyCount++;
    }

    public int getDirtyCount() {
        return dirtyCount;
    }

    @Override
    public List<Player> getImportantMessageEntityPlayers() {
        return onlinePlayersRanked(Rank::isColonyManager);
    }

    @Override
    public List<Player> getMessagePlayerEntities() {
        return onlinePlayersRanked(rank -> rank != Rank.NEUTRAL);
    }

    private List<Player> onlinePlayersRanked(Predicate<Rank> rank) {
        return level.getServer().getPlayerList().getPlayers().stream()
            .filter(player -> player.level() == level && rank.test(permissions.getRank(player)))
            .map(Player.class::cast)
            .toList();
    }
}
