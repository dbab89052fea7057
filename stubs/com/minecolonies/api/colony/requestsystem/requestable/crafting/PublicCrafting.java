// Stand-in for the host (MineColonies): a crafting request any crafter of the colony may take.
package com.minecolonies.api.colony.requestsystem.requestable.crafting;

import com.minecolonies.api.colony.requestsystem.token.IToken;

import net.minecraft.world.item.ItemStack;

public class PublicCrafting extends AbstractCrafting {
    public PublicCrafting(ItemStack stack, int count, int minCount, IToken<?> recipeId) {
        super(stack, count, minCount, recipeId);
    }
}
