// Stand-in for the host (MineColonies): every recipe the colonies know, one token per distinct recipe.
package com.minecolonies.core.colony.managers;

import java.util.HashMap;
import java.util.Map;

import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.IRecipeManager;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.core.colony.requestsystem.StandardToken;

public class RecipeManager implements IRecipeManager {
    private final Map<IToken<?>, IRecipeStorage> byToken = new HashMap<>();
    private final Map<IRecipeStorage, IToken<?>> byRecipe = new HashMap<>();

    @Override
    public IToken<?> checkOrAddRecipe(IRecipeStorage storage) {
        return byRecipe.computeIfAbsent(storage, recipe -> {
            IToken<?> token = new StandardToken();
            byToken.put(token, recipe);
            return token;
        });
    }

    @Override
    public IRecipeStorage getRecipe(IToken<?> token) {
        return byToken.get(token);
    }
}
