// Stand-in for the host (MineColonies): a recipe a worker can learn.
package com.minecolonies.api.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public interface IRecipeStorage {
    /** The inputs with equal items merged into one entry each. */
    List<ItemStorage> getCleanedInput();

    ItemStack getPrimaryOutput();
}
