/*
 * Checks registration and command access. Both minecolonieslive items resolve to their own item
 * classes, frames stack to 16 and books to 1, and both appear only in the tools and utilities
 * creative tab. /mclive automation status answers Op and Cam but is an unknown command for Sam.
 */
package com.minecolonies.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import mclive.Example;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;

class ModLoadAndAccessTest {
    @Test
    void loadRegistersBothItemsInTheToolsTabOnly() {
        Example.start();
        Item frame = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecolonieslive", "supply_frame"));
        Item book = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("minecolonieslive", "mclife_book"));
        assertInstanceOf(SupplyFrameItem.class, frame);
        assertInstanceOf(McLifeBookItem.class, book);
        assertEquals(16, new ItemStack(frame).getMaxStackSize());
        assertEquals(1, new ItemStack(book).getMaxStackSize());
        // For every tab the loader reports, the tools tab must list exactly the frame and then the
        // book, and every other tab must be empty.
        ModLoader.getTabContents().forEach((tab, contents) -> assertEquals(
            tab == CreativeModeTabs.TOOLS_AND_UTILITIES ? List.of(frame, book) : List.of(),
            contents.stream().map(ItemStack::getItem).toList()));
    }

    @Test
    void onlyOperatorsAndCreativePlayersMayUseTheCommand() {
        Example example = Example.start();
        int colony = example.colony1.getID();
        assertEquals("[Op] Automation colony " + colony + " (Riverside)", example.run("/mclive automation status").get(0));
        example.run("as Sam");
        // Sam gets a parse error instead of a permission message, so the mclive node is not
        // available to him at all.
        assertEquals(List.of("[Sam] Unknown or incomplete command: mclive automation status<--[HERE]"), example.run("/mclive automation status"));
        example.run("as Cam");
        assertEquals("[Cam] Automation colony " + colony + " (Riverside)", example.run("/mclive automation status").get(0));
    }
}
