// Stand-in for the host (Minecraft): the blocks that tell crafting (air) from furnace recipes.
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("minecraft:air");
    public static final Block FURNACE = new Block("minecraft:furnace");

    private Blocks() {
    }
}
