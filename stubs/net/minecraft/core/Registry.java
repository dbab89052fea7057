// Stand-in for the host (Minecraft): a registry of values by id, with a default value for unknown ids
// and the item tags that the world binds.
package net.minecraft.core;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Supplier<T> defaultValue;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> idOf = new HashMap<>();
    private final Map<TagKey<T>, Set<T>> tags = new HashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, Supplier<T> defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id);
        }
        byId.put(id, value);
        idOf.put(value, id);
        return value;
    }

    /** Unknown ids give the default value (air for items). */
    public T get(ResourceLocation id) {
        T value = byId.get(id);
        return value != null ? value : defaultValue.get();
    }

    public ResourceLocation getKey(T value) {
        return idOf.get(value);
    }

    public Collection<T> values() {
        return byId.values();
    }

    /** Binds values to a tag, as the world's data does when it loads. */
    public void bindTag(TagKey<T> tag, Collection<? extends T> values) {
        tags.computeIfAbsent(tag, ignored -> new HashSet<>()).addAll(values);
    }

    public boolean isInTag(T value, TagKey<T> tag) {
        return tags.getOrDefault(tag, Set.of()).contains(value);
    }
}
