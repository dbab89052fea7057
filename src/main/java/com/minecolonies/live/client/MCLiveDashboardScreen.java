/*
 * Shows a paged, client-only dashboard for one colony, built from a snapshot payload the screen
 * holds. The player moves between chapters with Prev/Next, and init() checks the resource pack for
 * optional textures before any widgets are built. Each frame, render() draws a backdrop, a title
 * band and a chapter body made of cards and wrapped prose, all read from the current snapshot.
 * Toggle and autopilot buttons send action payloads to the server, and the server's reply reaches
 * the screen through applyUpdatedSnapshot. That method swaps the snapshot and rebuilds the widgets
 * so that buttons read the new values.
 */
package com.minecolonies.live.client;

import com.minecolonies.live.MCLiveDashboardActionPayload;
import com.minecolonies.live.MCLiveDashboardPayload;
import com.minecolonies.live.MinecoloniesLive;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

@OnlyIn(Dist.CLIENT)
public final class MCLiveDashboardScreen extends Screen
{
    /**
     * The same namespace and path are probed by packContainsPng in init(); the blit is only
     * attempted once that probe succeeds.
     */
    private static final ResourceLocation DASHBOARD_BACKGROUND = ResourceLocation.fromNamespaceAndPath("minecolonieslive", "textures/gui/mclive_dashboard_background.png");
    /** Default background texture size, used until the real PNG size is read in init(). */
    private static final int BACKGROUND_TEX_W = 1536;
    private static final int BACKGROUND_TEX_H = 1024;
    /** Space reserved at the bottom of the screen for Prev/Close/Next and the toggles. */
    private static final int UI_BOTTOM_RESERVE = 102;

    /** Book icon drawn in the header and on the overview page. */
    private static final ResourceLocation MCLIFE_BOOK_ICON = ResourceLocation.fromNamespaceAndPath("minecolonieslive", "textures/item/mclife_book.png");
    /**
     * Passed to blit as both the texture width and the texture height for the book icon, at either
     * the header or the overview draw size.
     */
    private static final int BOOK_TEX_SIZE = 1024;
    private static final int BOOK_HEADER_SIZE = 34;
    private static final int BOOK_OVERVIEW_SIZE = 58;

    /**
     * Chapter indices in Next order. PAGE_COUNT must stay one past the last index, because
     * navigation wraps with floorMod over it and the header prints page + 1 over PAGE_COUNT.
     */
    private static final int PAGE_OVERVIEW = 0;
    private static final int PAGE_CRAFTING = 1;
    private static final int PAGE_STOCK = 2;
    private static final int PAGE_UPGRADES = 3;
    private static final int PAGE_PREDICTION = 4;
    private static final int PAGE_AUTOPILOT = 5;
    private static final int PAGE_MERCHANT = 6;
    private static final int PAGE_UNIVERSITY = 7;
    private static final int PAGE_HEALTH = 8;
    private static final int PAGE_ACTIVITY = 9;
    private static final int PAGE_WARNINGS = 10;
    private static final int PAGE_COUNT = 11;

    /**
     * Each body is wrapped by drawProse under its chapter's status card and cut off at the bottom
     * reserve.
     */
    private static final String BODY_CRAFTING =
        "Teaches crafters new recipes from your stock and keeps auto-crafting running when automation is enabled for the colony.";
    private static final String BODY_STOCK =
        "Keeps minimum amounts of key items in warehouses by scheduling crafts when buffers fall below your thresholds.";
    private static final String BODY_UPGRADES =
        "Plans and applies MineColonies building upgrades automatically when the upgrade planner is enabled.";
    private static final String BODY_PREDICTION =
        "Uses colony signals to anticipate shortages and queue work ahead of time (lighter than full crafting).";
    private static final String BODY_AUTOPILOT =
        "Autopilot level gates which MCLive features run at once. Raise it gradually as your colony grows; level 0 turns most automation off.";
    private static final String BODY_MERCHANT =
        "Controls optional merchant visit automation and credit tracking for the colony economy hooks.";
    private static final String BODY_UNIVERSITY =
        "When ON, the colony tries to start university research when costs are in the university, warehouses, or workers, and prerequisites are met.";

    /**
     * ARGB ints passed straight to fill, hLine, vLine and drawString; card, pill and row value
     * colours all come from this set.
     */
    private static final int PANEL = 0xE8322A1E;
    private static final int PANEL_INNER = 0xD0262018;
    private static final int PANEL_DARK = 0xF018140F;
    private static final int STROKE = 0xFF9A8268;
    private static final int STROKE_SOFT = 0x884A3D32;
    private static final int ACCENT = 0xFFE8C547;
    private static final int TEXT = 0xFFF5ECD8;
    private static final int MUTED = 0xFFC4B8A8;
    private static final int GREEN = 0xFF7FD67F;
    private static final int YELLOW = 0xFFFFD080;
    private static final int RED = 0xFFFF8A7A;
    private static final int BLUE = 0xFF9ECFFF;

    /**
     * All drawing reads this on every frame, and toggle buttons bind to the instance that is
     * current when they are built; it is only replaced by a snapshot for the same colony id.
     */
    private MCLiveDashboardPayload snapshot;
    /**
     * Only the Prev and Next buttons change this, and they always keep it within 0 to PAGE_COUNT -
     * 1.
     */
    private int page = PAGE_OVERVIEW;
    /**
     * Set in init(); it picks texture versus plain fill and also turns on text shadows everywhere,
     * since the text then sits on the image.
     */
    private boolean dashboardBackgroundPresent;
    private boolean bookTexturePresent;
    /** Declared texture size for blit UVs (re-read from PNG in init()). */
    private int dashboardTexW = BACKGROUND_TEX_W;
    private int dashboardTexH = BACKGROUND_TEX_H;

    /**
     * The title component is fixed; the colony shown is decided by this first snapshot, and later
     * updates must carry the same colony id.
     */
    public MCLiveDashboardScreen(MCLiveDashboardPayload snapshot)
    {
        super(Component.literal("MCLive").withStyle(ChatFormatting.GOLD)
            .append(Component.literal(" — Colony").withStyle(ChatFormatting.GRAY)));
        this.snapshot = snapshot;
    }

    /**
     * Lets callers route an incoming snapshot only to the dashboard that is already showing that
     * colony.
     */
    public boolean isDashboardForColony(int colonyId)
    {
        return snapshot.colonyId() == colonyId;
    }

    /**
     * A snapshot for another colony is silently dropped. The rebuild matters because bound method
     * references such as snapshot::automationEnabled capture the old record when the widget is
     * created.
     */
    public void applyUpdatedSnapshot(MCLiveDashboardPayload newSnapshot)
    {
        if (snapshot.colonyId() != newSnapshot.colonyId())
        {
            return;
        }
        snapshot = newSnapshot;
        rebuildDashboardWidgets();
    }

    /**
     * Re-probes every optional texture each time it runs, so the flags always reflect the resource
     * pack loaded at that moment.
     */
    @Override
    protected void init()
    {
        final ResourceManager rm = Minecraft.getInstance().getResourceManager();
        dashboardBackgroundPresent = packContainsPng(rm, "textures/gui/mclive_dashboard_background");
        // Defaults are restored before the read so a missing resource still leaves valid sizes for
        // blit's UV division.
        dashboardTexW = BACKGROUND_TEX_W;
        dashboardTexH = BACKGROUND_TEX_H;
        if (dashboardBackgroundPresent)
        {
            rm.getResource(DASHBOARD_BACKGROUND).ifPresent(resource ->
            {
                // Both the stream and the decoded image are closed by try-with-resources; only
                // width and height are kept.
                try (InputStream in = resource.open(); NativeImage img = NativeImage.read(in))
                {
                    dashboardTexW = img.getWidth();
                    dashboardTexH = img.getHeight();
                }
                catch (Exception e)
                {

                }
            });
        }
        // The sprite-sheet flag is static state on the button class, so it affects every toggle
        // button, not just this screen's.
        boolean toggleSprites = packContainsPng(rm, "textures/gui/mclive_toggle_sprites");
        MCLiveToggleSpriteButton.setSpriteSheetPresent(toggleSprites);
        if (!toggleSprites)
        {
            MinecoloniesLive.LOGGER.warn(
                "[McLife] textures/gui/mclive_toggle_sprites.png not found in the loaded pack — using drawn switch." +
                " Confirm the file is inside the mod JAR (run: .\\\\gradlew.bat reportMcLiveTextures).");
        }
        bookTexturePresent = packContainsPng(rm, "textures/item/mclife_book");
        // Widgets are built last, after all presence flags are settled.
        rebuildDashboardWidgets();
    }

    /**
     * Returning false keeps a single-player world ticking while the dashboard is open, so
     * snapshots can keep arriving.
     */
    @Override
    public boolean isPauseScreen()
    {
        return false;
    }

    /**
     * Removes all widgets and builds them again; the three navigation buttons are always present,
     * plus at most one chapter control group. This must run after every page change or snapshot
     * swap.
     */
    private void rebuildDashboardWidgets()
    {
        clearWidgets();
        // Buttons sit 26 pixels above the bottom edge, inside UI_BOTTOM_RESERVE, where no prose is
        // drawn.
        final int bottom = height - 26;
        final int cx = width / 2;

        addRenderableWidget(Button.builder(Component.literal("< Prev"), button ->
            {
                // floorMod wraps backward, so from page 0 this gives (0 - 1) mod 11 = 10, the
                // Warnings chapter.
                page = Math.floorMod(page - 1, PAGE_COUNT);
                // Rebuilding from inside the click handler swaps in the new page's toggle at once.
                rebuildDashboardWidgets();
            })
            .bounds(cx - 130, bottom, 70, 20)
            .build());

        addRenderableWidget(Button.builder(Component.literal("Close"), button -> onClose())
            .bounds(cx - 40, bottom, 80, 20)
            .build());

        addRenderableWidget(Button.builder(Component.literal("Next >"), button ->
            {
                page = Math.floorMod(page + 1, PAGE_COUNT);
                rebuildDashboardWidgets();
            })
            .bounds(cx + 60, bottom, 70, 20)
            .build());

        // The toggle is centred on the content column, not the screen, and placed 72 pixels from
        // the bottom, above the navigation row.
        final int toggleW = 168;
        final int toggleH = 32;
        final int pageW = contentPageW();
        final int pageX = contentPageX();
        final int toggleX = pageX + pageW / 2 - toggleW / 2;
        final int toggleY = height - 72;

        switch (page)
        {
            // The supplier reads the captured snapshot on each draw, while the click only sends a
            // request; the state changes on screen once the server sends a fresh snapshot.
            case PAGE_CRAFTING -> addRenderableWidget(new MCLiveToggleSpriteButton(
                toggleX, toggleY, toggleW, toggleH, Component.literal("Auto-crafting"),
                snapshot::automationEnabled, () -> sendAction("toggle_automation", 0)));
            case PAGE_STOCK -> addRenderableWidget(new MCLiveToggleSpriteButton(
                toggleX, toggleY, toggleW, toggleH, Component.literal("Stock buffers"),
                snapshot::stockBuffersEnabled, () -> sendAction("toggle_buffers", 0)));
            case PAGE_UPGRADES -> addRenderableWidget(new MCLiveToggleSpriteButton(
                toggleX, toggleY, toggleW, toggleH, Component.literal("Auto upgrades"),
                snapshot::upgradesEnabled, () -> sendAction("toggle_upgrades", 0)));
            case PAGE_PREDICTION -> addRenderableWidget(new MCLiveToggleSpriteButton(
                toggleX, toggleY, toggleW, toggleH, Component.literal("Prediction"),
                snapshot::predictionEnabled, () -> sendAction("toggle_prediction", 0)));
            // Autopilot uses two plain buttons that share the toggle slot instead of one switch.
            case PAGE_AUTOPILOT ->
            {
                // Each half is (168 - 12) / 2 = 78 pixels wide, leaving a 12 pixel gap between
                // them.
                int half = (toggleW - 12) / 2;
                addRenderableWidget(Button.builder(Component.literal("Autopilot −"), button ->
                    {
                        // The requested level is clamped here to 0 at the low end and 6 at the
                        // high end before it is sent.
                        int level = Math.max(0, snapshot.autopilotLevel() - 1);
                        sendAction("set_autopilot", level);
                    })
                    .bounds(toggleX, toggleY, half, toggleH)
                    .build());

                addRenderableWidget(Button.builder(Component.literal("Autopilot +"), button ->
                    {
                        int level = Math.min(6, snapshot.autopilotLevel() + 1);
                        sendAction("set_autopilot", level);
                    })
                    .bounds(toggleX + half + 12, toggleY, half, toggleH)
                    .build());
            }
            case PAGE_MERCHANT -> addRenderableWidget(new MCLiveToggleSpriteButton(
                toggleX, toggleY, toggleW, toggleH, Component.literal("Merchant"),
                snapshot::merchantEnabled, () -> sendAction("toggle_merchant", 0)));
            case PAGE_UNIVERSITY -> addRenderableWidget(new MCLiveToggleSpriteButton(
                toggleX, toggleY, toggleW, toggleH, Component.literal("Univ. R&D"),
                snapshot::autoUniversityResearch, () -> sendAction("toggle_university_research", 0)));
            // Overview, Health, Activity and Warnings have no chapter control, so only navigation
            // buttons remain.
            default ->
            {
            }
        }
    }

    /**
     * The opaque backdrop is drawn first so that screen areas the texture does not reach still get
     * a solid fill. Without the texture, a translucent layer is added over the backdrop instead.
     */
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        drawParchmentBackdrop(graphics);
        if (dashboardBackgroundPresent)
        {
            blitBackgroundCover(graphics);
        }
        else
        {
            graphics.fill(0, 0, width, height, 0x28000000);
        }
    }

    /** Draw the dashboard texture with even scaling (no squash); overflow is centered and clipped by the screen. */
    private void blitBackgroundCover(GuiGraphics graphics)
    {
        // Picks the destination rectangle so its aspect ratio matches the texture and it covers
        // the whole screen. The longer side spills off screen and is centred, so the offset goes
        // negative.
        float texAspect = (float) dashboardTexW / (float) dashboardTexH;
        float scrAspect = (float) width / (float) height;
        int dw;
        int dh;
        int dx;
        int dy;
        // Example: a 1536x1024 texture (aspect 1.5) on an 854x480 screen (aspect about 1.78) gives
        // dw 854, dh round(854 / 1.5) = 569, dy (480 - 569) / 2 = -44. On 640x480, dh is 480, dw
        // 720 and dx -40.
        if (scrAspect > texAspect)
        {
            dw = width;
            dh = Math.max(1, Math.round(width / texAspect));
            dx = 0;
            dy = (height - dh) / 2;
        }
        else
        {
            dh = height;
            dw = Math.max(1, Math.round(height * texAspect));
            dx = (width - dw) / 2;
            dy = 0;
        }
        graphics.blit(DASHBOARD_BACKGROUND, dx, dy, 0f, 0f, dw, dh, dashboardTexW, dashboardTexH);
    }

    /**
     * Layered fills shade the left and right thirds, the top fifth and the bottom fifth over a
     * base colour.
     */
    private void drawParchmentBackdrop(GuiGraphics graphics)
    {
        graphics.fill(0, 0, width, height, 0xFF32261C);
        graphics.fill(0, 0, width / 3, height, 0x28000000);
        graphics.fill(width * 2 / 3, 0, width, height, 0x28000000);
        graphics.fill(0, 0, width, height / 5, 0x18000000);
        graphics.fill(0, height * 4 / 5, width, height, 0x22000000);
    }

    /**
     * Centres the column, but never lets it start left of 8. Example: width 854 gives (854 - 440)
     * / 2 = 207; width 200 gives a 260 column and (200 - 260) / 2 = -30, clamped to 8.
     */
    private int contentPageX()
    {
        return Math.max(8, (width - contentPageW()) / 2);
    }

    /**
     * Clamps screen width minus 40 into the range 260 to 440, so very narrow screens get a column
     * wider than the screen.
     */
    private int contentPageW()
    {
        return Math.min(440, Math.max(260, width - 40));
    }

    /**
     * Draws the background and chapter content first, then calls super.render to draw the widgets
     * on top of them.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
    {
        renderBackground(graphics, mouseX, mouseY, partialTick);

        final int pageX = contentPageX();
        final int pageY = 18;
        final int pageW = contentPageW();
        // Panels and prose stop UI_BOTTOM_RESERVE pixels above the bottom, so they don't cover the
        // toggles and navigation buttons.
        final int contentBottom = height - UI_BOTTOM_RESERVE;

        // Over the texture, only light translucent veils are drawn so the image shows through;
        // without it, the dark panel colours are used.
        if (dashboardBackgroundPresent)
        {
            graphics.fill(pageX - 6, 12, pageX + pageW + 6, contentBottom, 0x48000000);
            graphics.fill(pageX - 4, 14, pageX + pageW + 4, contentBottom, 0x30000000);
        }
        else
        {
            graphics.fill(pageX - 6, 12, pageX + pageW + 6, contentBottom, PANEL_DARK);
            graphics.fill(pageX - 4, 14, pageX + pageW + 4, contentBottom, PANEL_INNER);
        }

        drawTitle(graphics, pageX, pageY, pageW);

        // Fixed start below the title band, which takes about 38 pixels from pageY.
        final int contentY = 62;
        final int proseMaxBottom = height - UI_BOTTOM_RESERVE;

        // Only some branches get the prose limit; Health and Activity draw fixed cards with no
        // bottom clamp.
        switch (page)
        {
            case PAGE_OVERVIEW -> drawOverviewChapter(graphics, pageX, contentY, pageW, proseMaxBottom);
            case PAGE_CRAFTING -> drawAutomationChapter(graphics, pageX, contentY, pageW, "Auto-crafting", BODY_CRAFTING, snapshot.automationEnabled(), proseMaxBottom);
            case PAGE_STOCK -> drawAutomationChapter(graphics, pageX, contentY, pageW, "Stock buffers", BODY_STOCK, snapshot.stockBuffersEnabled(), proseMaxBottom);
            case PAGE_UPGRADES -> drawAutomationChapter(graphics, pageX, contentY, pageW, "Auto upgrades", BODY_UPGRADES, snapshot.upgradesEnabled(), proseMaxBottom);
            case PAGE_PREDICTION -> drawAutomationChapter(graphics, pageX, contentY, pageW, "Prediction", BODY_PREDICTION, snapshot.predictionEnabled(), proseMaxBottom);
            case PAGE_AUTOPILOT -> drawAutopilotChapter(graphics, pageX, contentY, pageW, proseMaxBottom);
            case PAGE_MERCHANT -> drawMerchantChapter(graphics, pageX, contentY, pageW, proseMaxBottom);
            case PAGE_UNIVERSITY -> drawAutomationChapter(graphics, pageX, contentY, pageW, "University research", BODY_UNIVERSITY, snapshot.autoUniversityResearch(), proseMaxBottom);
            case PAGE_HEALTH -> drawHealthPage(graphics, pageX, contentY, pageW);
            case PAGE_ACTIVITY -> drawActivityPage(graphics, pageX, contentY, pageW);
            case PAGE_WARNINGS -> drawWarningsPage(graphics, pageX, contentY, pageW, proseMaxBottom);
            // Unreachable while page stays in range, but it keeps the screen drawing the overview
            // if the index ever falls out of range.
            default -> drawOverviewChapter(graphics, pageX, contentY, pageW, proseMaxBottom);
        }

        super.render(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the chapter title, the colony id and name, an optional book icon, the status pill and
     * the chapter counter, all in a band about 38 pixels high.
     */
    private void drawTitle(GuiGraphics graphics, int x, int y, int width)
    {
        final boolean shadow = dashboardBackgroundPresent;
        graphics.drawString(font, Component.literal(chapterTitle()).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
            x, y, TEXT, shadow);
        graphics.drawString(font,
            "#" + snapshot.colonyId() + " · " + snapshot.colonyName(),
            x, y + 13, MUTED, shadow);

        if (bookTexturePresent)
        {
            // The book sits 6 pixels left of the 92-pixel status pill at the right edge of the
            // column.
            final int headerBookX = x + width - 92 - BOOK_HEADER_SIZE - 6;
            graphics.blit(MCLIFE_BOOK_ICON, headerBookX, y, 0f, 0f, BOOK_HEADER_SIZE, BOOK_HEADER_SIZE, BOOK_TEX_SIZE, BOOK_TEX_SIZE);
            // Math.max keeps the divider's end from falling left of its start if the column is
            // narrower than the pill plus the book.
            graphics.hLine(x, Math.max(x, headerBookX - 4), y + 24, STROKE_SOFT);
        }
        else
        {
            graphics.hLine(x, x + width - 96, y + 24, STROKE_SOFT);
        }

        // The pill text and colour come from the same snapshot tests in statusText and
        // systemColor.
        drawPill(graphics, x + width - 92, y, 92, statusText(), systemColor());

        graphics.drawString(font,
            Component.literal("Chapter ").withStyle(ChatFormatting.GRAY).append(Component.literal((page + 1) + " / " + PAGE_COUNT).withStyle(ChatFormatting.AQUA)),
            x, y + 28, TEXT, shadow);
    }

    /**
     * Titles must match the chapter headings drawn by render(); any page index not listed falls
     * back to the overview title.
     */
    private String chapterTitle()
    {
        return switch (page)
        {
            case PAGE_CRAFTING -> "Auto-crafting";
            case PAGE_STOCK -> "Stock buffers";
            case PAGE_UPGRADES -> "Auto upgrades";
            case PAGE_PREDICTION -> "Prediction";
            case PAGE_AUTOPILOT -> "Autopilot";
            case PAGE_MERCHANT -> "Merchant";
            case PAGE_UNIVERSITY -> "University research";
            case PAGE_HEALTH -> "Health";
            case PAGE_ACTIVITY -> "Activity";
            case PAGE_WARNINGS -> "Warnings";
            default -> "Colony overview";
        };
    }

    /**
     * The book icon, when present, pushes the summary card down by its size plus 8 pixels. The
     * hint prose then follows 12 pixels below the card.
     */
    private void drawOverviewChapter(GuiGraphics graphics, int x, int y, int width, int proseMaxBottom)
    {
        int cardY = y;
        if (bookTexturePresent)
        {
            final int bookX = x + (width - BOOK_OVERVIEW_SIZE) / 2;
            graphics.blit(MCLIFE_BOOK_ICON, bookX, y, 0f, 0f, BOOK_OVERVIEW_SIZE, BOOK_OVERVIEW_SIZE, BOOK_TEX_SIZE, BOOK_TEX_SIZE);
            cardY = y + BOOK_OVERVIEW_SIZE + 8;
        }
        // drawOverview returns the card's bottom edge, so later content stacks under it.
        int afterCard = drawOverview(graphics, x, cardY, width);
        int proseY = afterCard + 12;
        String hint =
            "Use Next and Prev to move through chapters — each automation has its own page with a toggle at the bottom when available.";
        drawProse(graphics, x + 6, proseY, width - 12, hint, MUTED, proseMaxBottom);
    }

    /**
     * Shared by the four simple switch chapters and University: a two-row status card, then the
     * chapter's body prose 8 pixels below.
     */
    private void drawAutomationChapter(GuiGraphics graphics, int x, int y, int width, String heading, String body, boolean enabled, int proseMaxBottom)
    {
        List<RowLine> rows = List.of(
            new RowLine("Status", enabled ? "ON" : "OFF", enabled ? GREEN : RED),
            new RowLine("Hint", "Use the switch at the bottom of the screen.", MUTED));
        int afterCard = drawCard(graphics, x, y, width, heading, rows);
        drawProse(graphics, x + 6, afterCard + 8, width - 12, body, TEXT, proseMaxBottom);
    }

    /**
     * Shows the numeric level together with its key, so the colour from autopilotColor matches
     * what the buttons below change.
     */
    private void drawAutopilotChapter(GuiGraphics graphics, int x, int y, int width, int proseMaxBottom)
    {
        List<RowLine> rows = List.of(
            new RowLine("Level", snapshot.autopilotLevel() + " (" + snapshot.autopilotKey() + ")", autopilotColor()),
            new RowLine("Summary", snapshot.autopilotDescription(), MUTED),
            new RowLine("Adjust", "Use − / + at the bottom", YELLOW));
        int afterCard = drawCard(graphics, x, y, width, "Autopilot", rows);
        drawProse(graphics, x + 6, afterCard + 8, width - 12, BODY_AUTOPILOT, TEXT, proseMaxBottom);
    }

    /**
     * A disabled merchant turns both the Visits row and the Next visit row to off-state colours,
     * while the credit count is always shown.
     */
    private void drawMerchantChapter(GuiGraphics graphics, int x, int y, int width, int proseMaxBottom)
    {
        List<RowLine> rows = List.of(
            new RowLine("Visits", snapshot.merchantEnabled() ? "enabled" : "disabled", snapshot.merchantEnabled() ? GREEN : RED),
            new RowLine("Credits", String.valueOf(snapshot.merchantCredits()), BLUE),
            new RowLine("Next visit", formatGameTicks(snapshot.merchantNextVisitTicks()), snapshot.merchantEnabled() ? YELLOW : MUTED),
            new RowLine("Last line", snapshot.merchantStatus(), MUTED));
        int afterCard = drawCard(graphics, x, y, width, "Merchant", rows);
        drawProse(graphics, x + 6, afterCard + 8, width - 12, BODY_MERCHANT, TEXT, proseMaxBottom);
    }

    /**
     * Stacks the health card and a fixed Notes card 10 pixels apart; neither card is clamped to
     * the bottom reserve.
     */
    private void drawHealthPage(GuiGraphics graphics, int x, int y, int width)
    {
        int afterCard = drawHealth(graphics, x, y, width);
        drawCard(graphics, x, afterCard + 10, width, "Notes",
            List.of(
                new RowLine("Food", "basic monitor", YELLOW),
                new RowLine("Tools", snapshot.openRequests() > 0 ? "requests watched" : "quiet", snapshot.openRequests() > 0 ? YELLOW : GREEN),
                new RowLine("Storage", "warehouse + frames", GREEN)));
    }

    /**
     * The returned bottom edge is not used, because nothing is drawn below the activity card.
     */
    private void drawActivityPage(GuiGraphics graphics, int x, int y, int width)
    {
        drawQueues(graphics, x, y, width);
    }

    /**
     * The tip goes 120 pixels below the card top or 12 above the reserve, whichever is higher. It
     * is skipped if that point would be above the card top.
     */
    private void drawWarningsPage(GuiGraphics graphics, int x, int y, int width, int proseMaxBottom)
    {
        drawWarnings(graphics, x, y, width);
        // With contentY 62, tipY is min(182, height - 114); the tip is only drawn when the screen
        // is at least 176 pixels tall.
        final int tipY = Math.min(y + 120, proseMaxBottom - 12);
        if (tipY >= y)
        {
            graphics.drawString(font, "Tip: /mclive dashboard prints the same snapshot in chat.", x + 8, tipY, MUTED, dashboardBackgroundPresent);
        }
    }

    /**
     * Summary card for the overview chapter; its return value places the hint prose below it.
     */
    private int drawOverview(GuiGraphics graphics, int x, int y, int width)
    {
        List<RowLine> rows = List.of(
            new RowLine("Autopilot", snapshot.autopilotLevel() + " " + snapshot.autopilotKey(), autopilotColor()),
            new RowLine("Citizens", String.valueOf(snapshot.citizens()), TEXT),
            new RowLine("Buildings", String.valueOf(snapshot.buildings()), TEXT),
            new RowLine("Supply frames", String.valueOf(snapshot.supplyFrames()), TEXT));
        return drawCard(graphics, x, y, width, "At a glance", rows);
    }

    /**
     * Several rows are fixed labels; only the Tools, Supply frames, Crafting queue and Upgrade
     * queue rows depend on snapshot counts.
     */
    private int drawHealth(GuiGraphics graphics, int x, int y, int width)
    {
        List<RowLine> rows = List.of(
            new RowLine("Food", "basic snapshot", YELLOW),
            new RowLine("Tools", snapshot.openRequests() > 0 ? "watching requests" : "quiet", snapshot.openRequests() > 0 ? YELLOW : GREEN),
            new RowLine("Warehouse", "visible", GREEN),
            new RowLine("Supply frames", snapshot.supplyFrames() + " registered", snapshot.supplyFrames() > 0 ? GREEN : YELLOW),
            new RowLine("Crafting queue", snapshot.openRequests() + " open", snapshot.openRequests() > 0 ? BLUE : GREEN),
            new RowLine("Upgrade queue", snapshot.upgradeTasks() + " tasks", snapshot.upgradeTasks() > 0 ? BLUE : GREEN));
        return drawCard(graphics, x, y, width, "Health status", rows);
    }

    /**
     * Each count turns a highlight colour when it is non-zero; Work orders alone is YELLOW when
     * zero rather than GREEN.
     */
    private int drawQueues(GuiGraphics graphics, int x, int y, int width)
    {
        List<RowLine> rows = List.of(
            new RowLine("Open requests", String.valueOf(snapshot.openRequests()), snapshot.openRequests() > 0 ? BLUE : GREEN),
            new RowLine("Invalid signals", String.valueOf(snapshot.invalidRequests()), snapshot.invalidRequests() > 0 ? RED : GREEN),
            new RowLine("Work orders", String.valueOf(snapshot.workOrders()), snapshot.workOrders() > 0 ? BLUE : YELLOW),
            new RowLine("Upgrade tasks", String.valueOf(snapshot.upgradeTasks()), snapshot.upgradeTasks() > 0 ? BLUE : GREEN));
        return drawCard(graphics, x, y, width, "Activity", rows);
    }

    /**
     * An empty warning list still draws one green status row, so the card never has zero rows;
     * each warning becomes one red row, and long lists grow the card.
     */
    private void drawWarnings(GuiGraphics graphics, int x, int y, int width)
    {
        List<RowLine> rows = new ArrayList<>();
        if (snapshot.warnings().isEmpty())
        {
            rows.add(new RowLine("Status", "No warnings detected", GREEN));
        }
        else
        {
            for (String warning : snapshot.warnings())
            {
                rows.add(new RowLine("Warning", warning, RED));
            }
        }
        drawCard(graphics, x, y, width, "Bottlenecks & warnings", rows);
    }

    /**
     * Wraps text to maxWidth with the font's splitter and draws 12-pixel lines. Lines that would
     * end below maxBottomY are dropped, not squeezed in.
     */
    private void drawProse(GuiGraphics graphics, int x, int y, int maxWidth, String text, int color, int maxBottomY)
    {
        int py = y;
        final boolean shadow = dashboardBackgroundPresent;
        for (FormattedCharSequence line : font.split(Component.literal(text), maxWidth))
        {
            // The test uses the bottom of the line. Example: with py 330 and maxBottomY 340, 342 >
            // 340 stops the loop.
            if (py + 12 > maxBottomY)
            {
                break;
            }
            graphics.drawString(font, line, x, py, color, shadow);
            py += 12;
        }
    }

    /**
     * Draws a framed panel with a gold-styled title and label/value rows, and returns the y just
     * below the card so callers can stack more content.
     */
    private int drawCard(GuiGraphics graphics, int x, int y, int width, String title, List<RowLine> rows)
    {
        int rowH = 13;
        // 25 pixels of header, 13 per row and 8 of padding; four rows give 25 + 52 + 8 = 85.
        int height = 25 + rows.size() * rowH + 8;
        graphics.fill(x, y, x + width, y + height, PANEL);
        graphics.fill(x, y, x + 3, y + height, ACCENT);
        graphics.fill(x + 3, y + 1, x + width - 1, y + 2, STROKE_SOFT);
        graphics.hLine(x + 3, x + width - 1, y, STROKE);
        graphics.hLine(x, x + width - 1, y + height - 1, STROKE);
        graphics.vLine(x, y, y + height - 1, STROKE);
        graphics.vLine(x + width - 1, y, y + height - 1, STROKE);

        final boolean shadow = dashboardBackgroundPresent;
        graphics.drawString(font, Component.literal(title).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD), x + 10, y + 7, TEXT, shadow);

        // Rows start 22 pixels below the top, overlapping the last 3 pixels of the header
        // allowance.
        int rowY = y + 22;
        for (RowLine row : rows)
        {
            graphics.drawString(font, row.label + ":", x + 10, rowY, MUTED, shadow);
            // Values start at x + 92 and are trimmed to roughly the width left after that offset
            // and the right margin.
            graphics.drawString(font, trim(row.value, width - 98), x + 92, rowY, row.color, shadow);
            rowY += rowH;
        }
        return y + height;
    }

    /**
     * Fixed 14-pixel-high box with a one-pixel soft border and text inset 6 pixels; the text is
     * not trimmed to the width.
     */
    private void drawPill(GuiGraphics graphics, int x, int y, int width, String text, int color)
    {
        graphics.fill(x, y, x + width, y + 14, 0xCC0C0806);
        graphics.hLine(x, x + width - 1, y, STROKE_SOFT);
        graphics.hLine(x, x + width - 1, y + 13, STROKE_SOFT);
        graphics.vLine(x, y, y + 13, STROKE_SOFT);
        graphics.vLine(x + width - 1, y, y + 13, STROKE_SOFT);
        graphics.drawString(font, text, x + 6, y + 3, color, dashboardBackgroundPresent);
    }

    /**
     * Invalid requests outrank any activity; keep these conditions in step with systemColor so the
     * pill's text and colour agree.
     */
    private String statusText()
    {
        if (snapshot.invalidRequests() > 0)
        {
            return "Needs help";
        }
        if (snapshot.openRequests() > 0 || snapshot.workOrders() > 0 || snapshot.upgradeTasks() > 0)
        {
            return "Active";
        }
        return "Idle";
    }

    /**
     * Same checks and order as statusText: RED for Needs help, BLUE for Active, GREEN for Idle.
     */
    private int systemColor()
    {
        if (snapshot.invalidRequests() > 0)
        {
            return RED;
        }
        if (snapshot.openRequests() > 0 || snapshot.workOrders() > 0 || snapshot.upgradeTasks() > 0)
        {
            return BLUE;
        }
        return GREEN;
    }

    /**
     * Level 0 or below is red, 5 and above yellow, and 1 to 4 green.
     */
    private int autopilotColor()
    {
        if (snapshot.autopilotLevel() <= 0)
        {
            return RED;
        }
        if (snapshot.autopilotLevel() >= 5)
        {
            return YELLOW;
        }
        return GREEN;
    }

    /**
     * Every action carries the snapshot's colony id; value is only used by set_autopilot, and the
     * toggles send 0.
     */
    private void sendAction(String action, int value)
    {
        PacketDistributor.sendToServer(new MCLiveDashboardActionPayload(snapshot.colonyId(), action, value));
    }

    /**
     * Zero or negative tick counts are shown as "soon" rather than as a number.
     */
    private static String formatGameTicks(long ticks)
    {
        if (ticks <= 0)
        {
            return "soon";
        }
        return ticks + " ticks";
    }

    /**
     * Guesses about 6 pixels per character and never allows fewer than 8 characters.
     */
    private static String trim(String value, int maxPixelsApprox)
    {
        // Example: width 440 gives 440 - 98 = 342 pixels, so 57 characters; longer values keep 54
        // and add "...".
        int maxChars = Math.max(8, maxPixelsApprox / 6);
        return value.length() <= maxChars ? value : value.substring(0, maxChars - 3) + "...";
    }

    /** Checks for the resource both with and without the {@code .png} extension. */
    private static boolean packContainsPng(ResourceManager rm, String pathNoExtension)
    {
        // The path with .png appended is tried first; if that fails, the given path is looked up
        // exactly as passed.
        final String mod = "minecolonieslive";
        ResourceLocation withPng = ResourceLocation.fromNamespaceAndPath(mod, pathNoExtension + ".png");
        if (rm.getResource(withPng).isPresent())
        {
            return true;
        }
        return rm.getResource(ResourceLocation.fromNamespaceAndPath(mod, pathNoExtension)).isPresent();
    }

    /**
     * One card row: label text, value text and the colour used for the value.
     */
    private record RowLine(String label, String value, int color)
    {
    }
}
