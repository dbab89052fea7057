// Stand-in for the host (Minecraft): a recipe, its ingredients and its result.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

public interface Recipe<I extends RecipeInput> {
    ItemStack getResultItem(HolderLookup.Provider registries);

    List<Ingredient> getIngredients();

    RecipeType<?> getType();
}
