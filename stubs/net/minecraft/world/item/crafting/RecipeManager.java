// Stand-in for the host (Minecraft): the recipes the world has loaded, by type, in load order.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecipeManager {
    private final Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new HashMap<>();

    public void addRecipe(RecipeHolder<?> holder) {
        byType.computeIfAbsent(holder.value().getType(), ignored -> new ArrayList<>()).add(holder);
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        return (List<RecipeHolder<T>>) (List<?>) List.copyOf(byType.getOrDefault(type, List.of()));
    }
}
