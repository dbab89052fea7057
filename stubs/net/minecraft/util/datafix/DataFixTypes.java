// Stand-in for the host (Minecraft): the data-fixer kinds a saved data may name; the mod names none.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
