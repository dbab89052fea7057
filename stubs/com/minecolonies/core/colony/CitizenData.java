// Stand-in for the host (MineColonies): a citizen's data.
package com.minecolonies.core.colony;

import java.util.Optional;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.entity.citizen.citizenhandlers.CitizenSkillHandler;

import net.minecraft.server.level.ServerPlayer;

public class CitizenData implements ICitizenData {
    private final int id;
    private final String name;
    private final IColony colony;
    private final CitizenSkillHandler skills = new CitizenSkillHandler();
    private AbstractEntityCitizen entity;
    private boolean paused;
    private boolean restartScheduled;
    private int dirtyCount;

    public CitizenData(int id, String name, IColony colony) {
        this.id = id;
        this.name = name;
        this.colony = colony;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public IColony getColony() {
        return colony;
    }

    @Override
    public CitizenSkillHandler getCitizenSkillHandler() {
        return skills;
    }

    @Override
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    /**
     * The player argument is ignored in this stub, which only sets the flag, unlike MineColonies,
     * which also keeps the player who asked for the restart.
     */
    @Override
    public void scheduleRestart(ServerPlayer player) {
        restartScheduled = true;
    }

    @Override
    public boolean isRestartScheduled() {
        return restartScheduled;
    }

    @Override
    public void markDirty(int delay) {
        dirtyCount++;
    }

    public int getDirtyCount() {
        return dirtyCount;
    }

    public void setEntity(AbstractEntityCitizen entity) {
        this.entity = entity;
    }

    @Override
    public Optional<AbstractEntityCitizen> getEntity() {
        return Optional.ofNullable(entity);
    }
}
