/*
 * Declares the addon's two items through a deferred register attached to the mod event bus, and
 * lists both in the Tools and Utilities creative tab when that tab is built.
 */
package com.minecolonies.live;

import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

@EventBusSubscriber(modid = MinecoloniesLive.MODID, bus = EventBusSubscriber.Bus.MOD)
public final class ModItems {
    /**
     * Entries come into existence only once register hands this register to the mod bus, so
     * register must run during mod construction.
     */
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(MinecoloniesLive.MODID);

    public static final DeferredItem<Item> SUPPLY_FRAME = ITEMS.registerItem("supply_frame",
        SupplyFrameItem::new,
        new Item.Properties().stacksTo(16));
    public static final DeferredItem<Item> MCLIFE_BOOK = ITEMS.registerItem("mclife_book",
        McLifeBookItem::new,
        new Item.Properties().stacksTo(1));

    private ModItems() {}

    public static void register(IEventBus modEventBus) {
        ITEMS.register(modEventBus);
    }

    @SubscribeEvent
    public static void addCreativeTabItems(BuildCreativeModeTabContentsEvent event) {
        // The event fires for every tab; all other tabs are left unchanged.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            event.accept(SUPPLY_FRAME);
            event.accept(MCLIFE_BOOK);
        }
    }
}
