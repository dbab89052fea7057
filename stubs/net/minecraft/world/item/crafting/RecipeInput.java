// Stand-in for the host (Minecraft): what a recipe is matched against.
package net.minecraft.world.item.crafting;

public interface RecipeInput {
}
