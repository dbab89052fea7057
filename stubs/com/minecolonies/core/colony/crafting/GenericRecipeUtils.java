// Stand-in for the host (MineColonies): recipe helpers.
package com.minecolonies.core.colony.crafting;

import java.util.List;
import java.util.function.Predicate;

import com.minecolonies.api.crafting.GenericRecipe;

import net.minecraft.world.item.ItemStack;

public final class GenericRecipeUtils {
    private GenericRecipeUtils() {
    }

    /** The recipe with each slot's options narrowed to those the validator accepts. */
    public static GenericRecipe filterInputs(GenericRecipe recipe, Predicate<ItemStack> validator) {
        List<List<ItemStack>> inputs = recipe.getInputs().stream()
            .map(slot -> slot.stream().filter(validator).toList())
            .toList();
        return new GenericRecipe(inputs, recipe.getPrimaryOutput(), recipe.getAdditionalOutputs(), recipe.getGridSize(), recipe.getIntermediate());
    }
}
