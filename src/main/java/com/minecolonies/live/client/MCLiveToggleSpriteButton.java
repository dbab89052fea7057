/*
 * Renders a settings row with a label on the left and an on/off switch on the right, read from a
 * shared sprite sheet or, when that sheet is flagged absent, drawn from filled rectangles. The
 * on/off state is never stored in the button: it is pulled from the supplied BooleanSupplier on
 * every render and narration, so the press action must change whatever that supplier reads.
 * Narration reports the label followed by ON or OFF.
 */
package com.minecolonies.live.client;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MCLiveToggleSpriteButton extends AbstractButton {
  /**
   * Static, so one call to setSpriteSheetPresent switches every instance between the sprite and
   * the drawn fallback.
   */
  private static boolean spriteSheetPresent = true;
  private static final ResourceLocation SPRITE = ResourceLocation.fromNamespaceAndPath("minecolonieslive", "textures/gui/mclive_toggle_sprites.png");
  /**
   * The sheet is addressed as 1024x1024; the on sprite starts at (0, 512) and the off sprite at
   * (512, 512).
   */
  private static final int TEX_SIZE = 1024;
  private static final float ON_U = 0f;
  private static final float ON_V = 512f;
  private static final float OFF_U = 512f;
  private static final float OFF_V = 512f;
  public static void setSpriteSheetPresent(final boolean present) {
    spriteSheetPresent = present;
  }
  private final BooleanSupplier enabled;
  private final Runnable action;

  public MCLiveToggleSpriteButton(
    final int x,
    final int y,
    final int width,
    final int height,
    final Component narration,
    final BooleanSupplier enabled,
    final Runnable action) {
    super(x, y, width, height, narration);
    this.enabled = enabled;
    this.action = action;
  }

  @Override
  protected void renderWidget(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
    boolean on = enabled.getAsBoolean();
    int labelColor = 0xFFF2EBE0;
    int pad = 4;
    Font font = Minecraft.getInstance().font;
    String shortLabel = this.getMessage().getString();
    int labelWidth = font.width(shortLabel);
    // Switch width is what remains after the label and 12 px, clamped to 56..96. Example: width
    // 200 with a 60 px label gives 128, clamped to 96; width 100 gives 28, raised to 56.
    int switchW = Math.max(56, Math.min(96, this.getWidth() - labelWidth - 12));
    // The switch is right-aligned within the row.
    int sx = this.getX() + this.getWidth() - switchW;
    int sy = this.getY();
    int h = this.getHeight();

    // The row background is drawn first so the switch and label paint over it.
    drawRowChrome(graphics, this.getX(), sy, this.getWidth(), h);

    if (!spriteSheetPresent) {
      drawSwitchTrack(graphics, on, sx, sy, switchW, h);
    } else {
      float u = on ? ON_U : OFF_U;
      float v = on ? ON_V : OFF_V;
      // The blitted region is switchW by h, taken from the widget size rather than a fixed sprite
      // size.
      graphics.blit(SPRITE, sx, sy, u, v, switchW, h, TEX_SIZE, TEX_SIZE);
    }

    // (h - 8) / 2 vertically centres 8 px text; for h = 20 the label sits 6 px below the top.
    graphics.drawString(font, shortLabel, this.getX() + pad, sy + (h - 8) / 2, labelColor, true);
    if (this.isHovered()) {
      // The hover tint covers only the switch, drawn last so it overlays the sprite or track.
      graphics.fill(sx, sy, sx + switchW, sy + h, 0x33FFFFFF);
    }
  }

  private static void drawRowChrome(final GuiGraphics graphics, final int x, final int y, final int w, final int h) {
    int outer = 0xFF2A2832;
    int inner = 0xFF1A1820;
    // Filled interior first, then a 1 px border on all four edges.
    graphics.fill(x, y, x + w, y + h, inner);
    graphics.hLine(x, x + w - 1, y, outer);
    graphics.hLine(x, x + w - 1, y + h - 1, outer);
    graphics.vLine(x, y, y + h - 1, outer);
    graphics.vLine(x + w - 1, y, y + h - 1, outer);
  }

  private static void drawSwitchTrack(
    final GuiGraphics graphics,
    final boolean on,
    final int sx,
    final int sy,
    final int switchW,
    final int h) {
    // The track is fixed at 14 px and centred, with at least 2 px above it: h = 20 gives 3, h = 16
    // gives 2.
    int padY = Math.max(2, (h - 14) / 2);
    int trackY = sy + padY;
    int trackH = 14;
    int trackX = sx + 2;
    int trackW = switchW - 4;
    int trackHi = 0xFF2D8F4A;
    int trackLo = 0xFF4A4A58;
    // A 1 px dark outline is drawn one pixel outside the track before the track fill.
    graphics.fill(trackX - 1, trackY - 1, trackX + trackW + 1, trackY + trackH + 1, 0xFF0A0A0E);
    int trackFill = on ? trackHi : trackLo;
    graphics.fill(trackX, trackY, trackX + trackW, trackY + trackH, trackFill);

    // Example: switchW 56 gives trackW 52, knob 12 and travel 36, so the knob sits at trackX + 2
    // when off and trackX + 38 when on, ending 2 px from the right edge.
    int knob = Math.min(12, trackH - 2);
    int travel = Math.max(0, trackW - knob - 4);
    int knobX = on ? trackX + 2 + travel : trackX + 2;
    int knobY = trackY + (trackH - knob) / 2;
    int knobFill = 0xFFF0F0F8;
    graphics.fill(knobX, knobY, knobX + knob, knobY + knob, knobFill);
    // Light top and left edges with darker bottom and right edges give the knob a raised look.
    graphics.hLine(knobX, knobX + knob - 1, knobY, 0xFFFFFFFF);
    graphics.vLine(knobX, knobY, knobY + knob - 1, 0xFFFFFFFF);
    graphics.hLine(knobX, knobX + knob - 1, knobY + knob - 1, 0xFF909098);
    graphics.vLine(knobX + knob - 1, knobY, knobY + knob - 1, 0xFF909098);
  }

  @Override
  public void onPress() {
    action.run();
  }

  @Override
  protected void updateWidgetNarration(final NarrationElementOutput narration) {
    // Reads the same supplier as rendering, so the narrated state matches what is drawn.
    narration.add(NarratedElementType.TITLE, getMessage().plainCopy().append(": ").append(Component.literal(enabled.getAsBoolean() ? "ON" : "OFF")));
  }
}
