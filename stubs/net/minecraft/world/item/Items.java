// Stand-in for the host (Minecraft): the vanilla items the mod names.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = get("air");
    public static final Item STICK = get("stick");
    public static final Item REDSTONE = get("redstone");

    private Items() {
    }

    private static Item get(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace(path));
    }
}
