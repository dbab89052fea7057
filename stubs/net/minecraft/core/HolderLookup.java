// Stand-in for the host (Minecraft): access to the registries, handed to saved data and recipes.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
