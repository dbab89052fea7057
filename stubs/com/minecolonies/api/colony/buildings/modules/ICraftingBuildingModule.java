// Stand-in for the host (MineColonies): a building module holding the recipes its worker knows.
package com.minecolonies.api.colony.buildings.modules;

import java.util.List;
import java.util.function.Predicate;

import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.GenericRecipe;
import com.minecolonies.api.crafting.IRecipeStorage;

import net.minecraft.world.item.ItemStack;

public interface ICraftingBuildingModule {
    /** The live list of recipe tokens. */
    List<IToken<?>> getRecipes();

    boolean canRecipeBeAdded(IToken<?> token);

    boolean addRecipe(IToken<?> token);

    void removeRecipe(IToken<?> token);

    /** Whether the worker can make recipes of this shape (crafting grid or furnace). */
    boolean isRecipeCompatible(GenericRecipe recipe);

    /** Which ingredients the worker may use. */
    Predicate<ItemStack> getIngredientValidator();

    /** The first known recipe whose output matches. */
    IRecipeStorage getFirstFulfillableRecipe(Predicate<ItemStack> stackPredicate, int count, boolean considerReservation);
}
