// Stand-in for the host (MineColonies): a vanilla recipe seen as input options per slot and outputs.
package com.minecolonies.api.crafting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class GenericRecipe {
    private final List<List<ItemStack>> inputs;
    private final ItemStack primaryOutput;
    private final List<ItemStack> additionalOutputs;
    private final int gridSize;
    private final Block intermediate;

    public GenericRecipe(List<List<ItemStack>> inputs, ItemStack primaryOutput, List<ItemStack> additionalOutputs, int gridSize, Block intermediate) {
        this.inputs = inputs;
        this.primaryOutput = primaryOutput;
        this.additionalOutputs = additionalOutputs;
        this.gridSize = gridSize;
        this.intermediate = intermediate;
    }

    /** Null when the recipe has no result. Furnace recipes use a furnace and a grid of 1. */
    public static GenericRecipe of(RecipeHolder<?> holder, Level level) {
        Recipe<?> recipe = holder.value();
        ItemStack output = recipe.getResultItem(level.registryAccess());
        if (output.isEmpty()) {
            return null;
        }
        List<List<ItemStack>> inputs = new ArrayList<>();
        for (Ingredient ingredient : recipe.getIngredients()) {
            inputs.add(Arrays.asList(ingredient.getItems()));
        }
        boolean furnace = recipe instanceof AbstractCookingRecipe;
        int gridSize = furnace ? 1 : inputs.size() <= 4 ? 2 : 3;
        return new GenericRecipe(inputs, output.copy(), List.of(), gridSize, furnace ? Blocks.FURNACE : Blocks.AIR);
    }

    public List<List<ItemStack>> getInputs() {
        return inputs;
    }

    public ItemStack getPrimaryOutput() {
        return primaryOutput;
    }

    public List<ItemStack> getAdditionalOutputs() {
        return additionalOutputs;
    }

    public int getGridSize() {
        return gridSize;
    }

    public Block getIntermediate() {
        return intermediate;
    }
}
