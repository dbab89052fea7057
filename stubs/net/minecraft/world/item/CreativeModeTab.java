// Stand-in for the host (Minecraft): a creative inventory tab; only its key is used.
package net.minecraft.world.item;

public final class CreativeModeTab {
    private CreativeModeTab() {
    }
}
