// Stand-in for the host (Minecraft): a furnace recipe, one ingredient to one result.
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.item.ItemStack;

/**
 * Holds no group, experience or cooking time, unlike Minecraft's cooking recipes.
 */
public abstract class AbstractCookingRecipe implements Recipe<RecipeInput> {
    private final Ingredient ingredient;
    private final ItemStack result;

    protected AbstractCookingRecipe(Ingredient ingredient, ItemStack result) {
        this.ingredient = ingredient;
        this.result = result;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider registries) {
        return result;
    }

    @Override
    public List<Ingredient> getIngredients() {
        return List.of(ingredient);
    }
}
