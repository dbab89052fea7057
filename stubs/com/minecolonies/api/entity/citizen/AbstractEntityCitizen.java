// Stand-in for the host (MineColonies): a citizen walking in the level, carrying its data and an
// inventory.
package com.minecolonies.api.entity.citizen;

import com.minecolonies.api.colony.ICitizenData;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

public abstract class AbstractEntityCitizen extends Entity {
    protected AbstractEntityCitizen(Level level) {
        super(level);
    }

    public abstract ICitizenData getCitizenData();

    public abstract ItemStackHandler getItemHandlerCitizen();
}
