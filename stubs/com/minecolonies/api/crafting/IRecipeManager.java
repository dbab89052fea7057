// Stand-in for the host (MineColonies): every recipe known to the colonies, one token per recipe.
package com.minecolonies.api.crafting;

import com.minecolonies.api.colony.requestsystem.token.IToken;

public interface IRecipeManager {
    /** The token of an equal recipe already known, or of this one, newly added. */
    IToken<?> checkOrAddRecipe(IRecipeStorage storage);

    /** Null for an unknown token. */
    IRecipeStorage getRecipe(IToken<?> token);
}
