// Stand-in for the host (Minecraft): the built-in item registry, filled with the vanilla items the
// world uses. Each entry is "id[:max stack size][:food]".
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    /**
     * Only the listed items are registered; any other id falls back to air.
     */
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, () -> BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("air")));

    private static final String[] VANILLA_ITEMS = {
        "air", "stick", "redstone", "oak_planks", "spruce_planks", "birch_planks", "oak_log", "spruce_log", "birch_log",
        "oak_stairs", "oak_slab", "oak_sign:16", "ladder", "chest", "crafting_table", "cobblestone", "stone", "stone_bricks",
        "stone_brick_stairs", "stone_brick_slab", "stone_brick_wall", "brick", "bricks", "brick_stairs", "brick_slab",
        "brick_wall", "stone_pressure_plate", "dirt", "gravel", "granite", "diorite", "andesite", "sand", "glass",
        "glass_pane", "torch", "coal", "charcoal", "raw_iron", "iron_ingot", "iron_nugget", "iron_block", "gold_ingot",
        "diamond", "netherite_ingot", "flint", "slime_ball", "wooden_pickaxe:1", "stone_pickaxe:1", "iron_pickaxe:1",
        "diamond_pickaxe:1", "netherite_pickaxe:1", "iron_axe:1", "iron_shovel:1", "iron_hoe:1", "iron_sword:1",
        "iron_helmet:1", "iron_chestplate:1", "iron_leggings:1", "iron_boots:1", "diamond_helmet:1", "shield:1",
        "shears:1", "flint_and_steel:1", "bucket:16", "iron_bars", "chain", "lantern", "iron_trapdoor", "piston",
        "sticky_piston", "hopper", "rail", "powered_rail", "redstone_torch", "wheat", "bread:64:food", "apple:64:food",
        "beef:64:food", "cooked_beef:64:food", "book", "paper", "glass_bottle"
    };

    static {
        for (String entry : VANILLA_ITEMS) {
            String[] parts = entry.split(":");
            Item.Properties properties = new Item.Properties();
            if (parts.length > 1) {
                properties.stacksTo(Integer.parseInt(parts[1]));
            }
            if (parts.length > 2) {
                // Every food entry gets the same food properties, whereas Minecraft gives each
                // food its own nutrition and saturation.
                properties.food(new FoodProperties(4, 0.5F));
            }
            ITEM.register(ResourceLocation.withDefaultNamespace(parts[0]), new Item(properties));
        }
    }

    private BuiltInRegistries() {
    }
}
