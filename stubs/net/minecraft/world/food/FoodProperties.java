// Stand-in for the host (Minecraft): what eating an item gives.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation) {
}
