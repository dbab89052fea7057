// Stand-in for the host (Minecraft): a registered value and its key.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    final class Reference<T> implements Holder<T> {
        private final Registry<T> registry;
        private final T value;

        public Reference(Registry<T> registry, T value) {
            this.registry = registry;
            this.value = value;
        }

        @Override
        public T value() {
            return value;
        }

        /** The key under which the value is registered; the value must be registered. */
        public ResourceKey<T> key() {
            return ResourceKey.create(registry.key(), registry.getKey(value));
        }
    }
}
