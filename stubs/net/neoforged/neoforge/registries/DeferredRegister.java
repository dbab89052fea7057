// Stand-in for the host (NeoForge): collects entries and puts them into the registry when
// RegisterEvent is posted on the mod bus it was registered on.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    protected final String namespace;
    protected final List<Runnable> registrations = new ArrayList<>();

    protected DeferredRegister(String namespace) {
        this.namespace = namespace;
    }

    public static Items createItems(String modId) {
        return new Items(modId);
    }

    public void register(IEventBus modBus) {
        // Runs all queued entries on each RegisterEvent. NeoForge posts that event once per
        // registry and adds entries only when the registry matches.
        modBus.addListener(RegisterEvent.class, event -> registrations.forEach(Runnable::run));
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(namespace);
        }

        public <I extends Item> DeferredItem<I> registerItem(String name, Function<Item.Properties, ? extends I> factory, Item.Properties properties) {
            DeferredItem<I> item = new DeferredItem<>(ResourceLocation.fromNamespaceAndPath(namespace, name));
            registrations.add(() -> item.bind(BuiltInRegistries.ITEM.register(item.getId(), factory.apply(properties))));
            return item;
        }
    }
}
