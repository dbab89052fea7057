/*
 * Serves as the mod entry point: the loader constructs it with the mod event bus, which receives
 * the item registrations, while UniversityAutoResearchSync is registered on the game event bus.
 */
package com.minecolonies.live;

import com.mojang.logging.LogUtils;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(MinecoloniesLive.MODID)
public final class MinecoloniesLive {
    public static final String MODID = "minecolonieslive";
    public static final Logger LOGGER = LogUtils.getLogger();

    public MinecoloniesLive(IEventBus modEventBus, ModContainer modContainer) {
        ModItems.register(modEventBus);
        // Registering the class rather than an instance subscribes only its static handler
        // methods.
        NeoForge.EVENT_BUS.register(UniversityAutoResearchSync.class);
        LOGGER.info("Loaded Minecolonies Live recipe addon.");
    }
}
