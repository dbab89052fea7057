// Stand-in for the host (MineColonies): a citizen's saved data.
package com.minecolonies.api.colony;

import java.util.Optional;

import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.core.entity.citizen.citizenhandlers.CitizenSkillHandler;

import net.minecraft.server.level.ServerPlayer;

public interface ICitizenData {
    int getId();

    String getName();

    IColony getColony();

    CitizenSkillHandler getCitizenSkillHandler();

    void setPaused(boolean paused);

    boolean isPaused();

    /** The citizen's AI restarts on its next tick; the player is told the result. */
    void scheduleRestart(ServerPlayer player);

    boolean isRestartScheduled();

    void markDirty(int delay);

    Optional<AbstractEntityCitizen> getEntity();
}
