// Stand-in for the host (Minecraft): chat colours and styles.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY,
    GRAY,
    GREEN,
    AQUA,
    RED,
    YELLOW,
    GOLD,
    WHITE,
    BOLD
}
