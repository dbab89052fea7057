// Stand-in for the host (MineColonies): a recipe's inputs, outputs, grid size and intermediate block
// (air for the crafting grid, a furnace for smelting). Equal inputs, output and intermediate make
// equal recipes.
package com.minecolonies.api.crafting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class RecipeStorage implements IRecipeStorage {
    private final List<ItemStorage> input;
    private final ItemStack primaryOutput;
    private final List<ItemStack> secondaryOutputs;
    private final int gridSize;
    private final Block intermediate;

    private RecipeStorage(Builder builder) {
        this.input = List.copyOf(builder.inputs);
        this.primaryOutput = builder.primaryOutput;
        this.secondaryOutputs = List.copyOf(builder.secondaryOutputs);
        this.gridSize = builder.gridSize;
        this.intermediate = builder.intermediate;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public List<ItemStorage> getCleanedInput() {
        Map<Item, Integer> amounts = new LinkedHashMap<>();
        Map<Item, ItemStack> stacks = new LinkedHashMap<>();
        for (ItemStorage storage : input) {
            if (storage.getItemStack().isEmpty()) {
                continue;
            }
            Item item = storage.getItemStack().getItem();
            amounts.merge(item, storage.getAmount(), Integer::sum);
            stacks.putIfAbsent(item, storage.getItemStack());
        }
        List<ItemStorage> cleaned = new ArrayList<>();
        amounts.forEach((item, amount) -> cleaned.add(new ItemStorage(stacks.get(item).copyWithCount(amount), amount)));
        return cleaned;
    }

    @Override
    public ItemStack getPrimaryOutput() {
        return primaryOutput;
    }

    public List<ItemStack> getSecondaryOutputs() {
        return secondaryOutputs;
    }

    public int getGridSize() {
        return gridSize;
    }

    public Block getIntermediate() {
        return intermediate;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RecipeStorage recipe
            && recipe.getCleanedInput().equals(getCleanedInput())
            && recipe.primaryOutput.getItem() == primaryOutput.getItem()
            && recipe.primaryOutput.getCount() == primaryOutput.getCount()
            && recipe.intermediate == intermediate;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getCleanedInput(), primaryOutput.getItem(), primaryOutput.getCount(), intermediate);
    }

    @Override
    public String toString() {
        return "RecipeStorage{" + getCleanedInput() + " -> " + primaryOutput + "}";
    }

    public static class Builder {
        private List<ItemStorage> inputs = List.of();
        private ItemStack primaryOutput = ItemStack.EMPTY;
        private List<ItemStack> secondaryOutputs = List.of();
        private int gridSize = 3;
        private Block intermediate = Blocks.AIR;

        public Builder withInputs(List<ItemStorage> inputs) {
            this.inputs = inputs;
            return this;
        }

        public Builder withPrimaryOutput(ItemStack primaryOutput) {
            this.primaryOutput = primaryOutput;
            return this;
        }

        public Builder withSecondaryOutputs(List<ItemStack> secondaryOutputs) {
            this.secondaryOutputs = secondaryOutputs;
            return this;
        }

        public Builder withGridSize(int gridSize) {
            this.gridSize = gridSize;
            return this;
        }

        public Builder withIntermediate(Block intermediate) {
            this.intermediate = intermediate;
            return this;
        }

        public RecipeStorage build() {
            return new RecipeStorage(this);
        }
    }
}
