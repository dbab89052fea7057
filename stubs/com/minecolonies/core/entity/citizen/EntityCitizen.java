// Stand-in for the host (MineColonies): the citizen entity, with a 27-slot inventory.
package com.minecolonies.core.entity.citizen;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

public class EntityCitizen extends AbstractEntityCitizen {
    private final ICitizenData data;
    private final ItemStackHandler inventory = new ItemStackHandler(27);

    public EntityCitizen(Level level, ICitizenData data) {
        super(level);
        this.data = data;
    }

    @Override
    public ICitizenData getCitizenData() {
        return data;
    }

    @Override
    public ItemStackHandler getItemHandlerCitizen() {
        return inventory;
    }
}
