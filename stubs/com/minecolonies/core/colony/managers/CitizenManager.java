// Stand-in for the host (MineColonies): a colony's citizens; ids count up from 1 per colony.
package com.minecolonies.core.colony.managers;

import java.util.ArrayList;
import java.util.List;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.core.colony.CitizenData;
import com.minecolonies.core.entity.citizen.EntityCitizen;

import net.minecraft.core.BlockPos;

public class CitizenManager {
    private final IColony colony;
    private final List<ICitizenData> citizens = new ArrayList<>();

    public CitizenManager(IColony colony) {
        this.colony = colony;
    }

    /** Registers a new citizen and spawns its entity standing on the block. */
    public CitizenData createCitizen(String name, BlockPos spawnAt) {
        CitizenData data = new CitizenData(citizens.size() + 1, name, colony);
        EntityCitizen entity = new EntityCitizen(colony.getWorld(), data);
        entity.setPos(spawnAt.getX() + 0.5, spawnAt.getY(), spawnAt.getZ() + 0.5);
        colony.getWorld().addFreshEntity(entity);
        data.setEntity(entity);
        citizens.add(data);
        return data;
    }

    public List<ICitizenData> getCitizens() {
        return List.copyOf(citizens);
    }

    public ICitizenData getCivilian(int id) {
        for (ICitizenData citizen : citizens) {
            if (citizen.getId() == id) {
                return citizen;
            }
        }
        return null;
    }
}
