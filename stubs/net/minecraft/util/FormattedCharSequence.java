// Stand-in for the host (Minecraft): one wrapped line of text, as Font.split gives it.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
}
