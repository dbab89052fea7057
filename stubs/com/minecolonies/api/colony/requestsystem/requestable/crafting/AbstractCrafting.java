// Stand-in for the host (MineColonies): a request to craft a number of times a recipe's output.
package com.minecolonies.api.colony.requestsystem.requestable.crafting;

import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;
import com.minecolonies.api.colony.requestsystem.token.IToken;

import net.minecraft.world.item.ItemStack;

public abstract class AbstractCrafting implements IRequestable {
    private final ItemStack stack;
    private final int count;
    private final int minCount;
    private final IToken<?> recipeId;

    protected AbstractCrafting(ItemStack stack, int count, int minCount, IToken<?> recipeId) {
        this.stack = stack;
        this.count = count;
        this.minCount = minCount;
        this.recipeId = recipeId;
    }

    /** One craft's output. */
    public ItemStack getStack() {
        return stack;
    }

    /** How many crafts. */
    public int getCount() {
        return count;
    }

    public int getMinCount() {
        return minCount;
    }

    public IToken<?> getRecipeID() {
        return recipeId;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{stack=" + stack + ", count=" + count + "}";
    }
}
