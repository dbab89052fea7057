// Stand-in for the host (Minecraft): what one recipe slot accepts, listed items or a tag's items.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    private final Supplier<List<Item>> items;

    private Ingredient(Supplier<List<Item>> items) {
        this.items = items;
    }

    public static Ingredient of(ItemLike... items) {
        List<Item> list = java.util.Arrays.stream(items).map(ItemLike::asItem).toList();
        return new Ingredient(() -> list);
    }

    /** The tag's items are read when asked, so later tag changes count. */
    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(() -> BuiltInRegistries.ITEM.values().stream()
            .filter(item -> BuiltInRegistries.ITEM.isInTag(item, tag))
            .toList());
    }

    public ItemStack[] getItems() {
        return items.get().stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    @Override
    public boolean test(ItemStack stack) {
        return !stack.isEmpty() && items.get().contains(stack.getItem());
    }
}
