// Stand-in for the host (NeoForge): an item that will exist once registries are filled.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class DeferredItem<T extends Item> implements Supplier<T>, ItemLike {
    private final ResourceLocation id;
    private T value;

    DeferredItem(ResourceLocation id) {
        this.id = id;
    }

    /**
     * Stub gets its item only here; NeoForge looks it up in the registry.
     */
    void bind(T value) {
        this.value = value;
    }

    public ResourceLocation getId() {
        return id;
    }

    @Override
    public T get() {
        if (value == null) {
            throw new IllegalStateException("Item " + id + " is not registered yet");
        }
        return value;
    }

    @Override
    public Item asItem() {
        return get();
    }
}
