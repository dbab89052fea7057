// Stand-in for the host (MineColonies): a worker's recipe list. A crafting module takes crafting-grid
// recipes, a smelting module furnace recipes; a module holds up to 10 recipes per building level.
package com.minecolonies.core.colony.buildings.modules;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.modules.ICraftingBuildingModule;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.crafting.GenericRecipe;
import com.minecolonies.api.crafting.IRecipeStorage;
import com.minecolonies.core.colony.buildings.AbstractBuilding;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCraftingBuildingModule extends AbstractBuildingModule implements ICraftingBuildingModule {
    private static final int RECIPES_PER_LEVEL = 10;
    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractCraftingBuildingModule.class);

    private final List<IToken<?>> recipes = new ArrayList<>();

    protected AbstractCraftingBuildingModule(AbstractBuilding building) {
        super(building);
    }

    @Override
    public List<IToken<?>> getRecipes() {
        return recipes;
    }

    @Override
    public boolean canRecipeBeAdded(IToken<?> token) {
        return !recipes.contains(token) && recipes.size() < RECIPES_PER_LEVEL * Math.max(1, building.getBuildingLevel());
    }

    @Override
    public boolean addRecipe(IToken<?> token) {
        if (!canRecipeBeAdded(token)) {
            return false;
        }
        recipes.add(token);
        LOGGER.info("{} learned {}", building, IColonyManager.getInstance().getRecipeManager().getRecipe(token));
        return true;
    }

    @Override
    public void removeRecipe(IToken<?> token) {
        if (recipes.remove(token)) {
            LOGGER.info("{} forgot {}", building, IColonyManager.getInstance().getRecipeManager().getRecipe(token));
        }
    }

    @Override
    public Predicate<ItemStack> getIngredientValidator() {
        return stack -> !stack.isEmpty();
    }

    /**
     * This stub ignores count and considerReservation and returns the first recipe whose primary
     * output matches, without checking the building's items, unlike MineColonies, which only
     * returns a recipe that the building's stock can fulfil.
     */
    @Override
    public IRecipeStorage getFirstFulfillableRecipe(Predicate<ItemStack> stackPredicate, int count, boolean considerReservation) {
        for (IToken<?> token : recipes) {
            IRecipeStorage storage = IColonyManager.getInstance().getRecipeManager().getRecipe(token);
            if (storage != null && stackPredicate.test(storage.getPrimaryOutput())) {
                return storage;
            }
        }
        return null;
    }

    public abstract static class Crafting extends AbstractCraftingBuildingModule {
        protected Crafting(AbstractBuilding building) {
            super(building);
        }

        @Override
        public boolean isRecipeCompatible(GenericRecipe recipe) {
            return recipe.getIntermediate() == Blocks.AIR && recipe.getGridSize() <= 3;
        }
    }

    public abstract static class Smelting extends AbstractCraftingBuildingModule {
        protected Smelting(AbstractBuilding building) {
            super(building);
        }

        @Override
        public boolean isRecipeCompatible(GenericRecipe recipe) {
            return recipe.getIntermediate() == Blocks.FURNACE;
        }
    }
}
