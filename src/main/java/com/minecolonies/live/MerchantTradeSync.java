/*
 * Runs a simulated merchant that sells surplus from a colony's warehouses for credits and spends
 * credits on items the colony is short of. A server-tick handler checks every colony's schedule in
 * the per-level MerchantTradeData and calls visit when one is due; visitNow does the same on
 * demand. A visit plans exports from fixed reserve rules and imports from open requests and stock
 * thresholds in ColonyAutomationSettings. It then moves items out of and into warehouses and
 * records the outcome in MerchantTradeData. The remaining public methods read that state or run
 * the planners without trading, and build chat text from it.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.requestable.Stack;
import com.minecolonies.api.colony.requestsystem.requestable.Tool;
import com.minecolonies.api.colony.requestsystem.requestable.crafting.AbstractCrafting;
import com.minecolonies.api.colony.requestsystem.requestable.deliveryman.Delivery;
import com.minecolonies.api.colony.requestsystem.resolver.player.IPlayerRequestResolver;
import com.minecolonies.api.colony.requestsystem.resolver.retrying.IRetryingRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.api.util.InventoryUtils;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = "minecolonieslive")
public final class MerchantTradeSync {
    /**
     * The automatic visit interval is drawn uniformly from these two bounds, both inclusive.
     * Measured on the level's day-time clock, that is a quarter to three quarters of a 24000-tick
     * day.
     */
    private static final int MIN_VISIT_INTERVAL_TICKS = 6_000;
    private static final int MAX_VISIT_INTERVAL_TICKS = 18_000;
    /**
     * After an item is imported, exports of that item are blocked for this many ticks, one and a
     * half in-game days. Without it, a later visit could sell back what was just bought.
     */
    private static final int IMPORT_EXPORT_COOLDOWN_TICKS = 36_000;
    /**
     * The scheduler only looks at colonies on server ticks that are a multiple of this, once a
     * second at 20 ticks per second.
     */
    private static final int SCHEDULER_CHECK_INTERVAL_SERVER_TICKS = 20;
    /**
     * Caps any single trade at this many of the item's max stack size. For a 64-stack item a trade
     * moves at most 128; for a 16-stack item, 32.
     */
    private static final int MAX_STACKS_PER_ITEM = 2;
    /**
     * Bounds the work done in one scheduler sweep. Any further due colonies wait for a later
     * sweep.
     */
    private static final int MAX_AUTO_VISITS_PER_SWEEP = 1;

    /**
     * Open-request imports sort ahead of stock-buffer imports, so requests are bought first when
     * the per-visit import limit is tight.
     */
    private static final int PRIORITY_REQUEST = 90;
    private static final int PRIORITY_STOCK_BUFFER = 30;

    /**
     * Only items listed here are ever exported. Each rule's first value is the stock kept back in
     * the warehouses. Map.of gives no fixed iteration order, so planExports sorts its offers
     * before applying the limit.
     */
    private static final Map<String, ExportRule> EXPORT_RULES = Map.of(
            "minecraft:cobblestone", new ExportRule(1024, 1),
            "minecraft:dirt", new ExportRule(1024, 1),
            "minecraft:gravel", new ExportRule(512, 1),
            "minecraft:sand", new ExportRule(512, 1),
            "minecraft:granite", new ExportRule(512, 1),
            "minecraft:diorite", new ExportRule(512, 1),
            "minecraft:andesite", new ExportRule(512, 1),
            "minecraft:glass", new ExportRule(256, 3),
            "minecraft:stone_bricks", new ExportRule(256, 3),
            "minecraft:bread", new ExportRule(128, 2)
    );

    /**
     * Explicit export and import prices, keyed by registry id string as produced by stackId. Items
     * absent here fall back to baseValue.
     */
    private static final Map<String, ItemPrice> PRICE_TABLE = Map.ofEntries(
            Map.entry("minecraft:cobblestone", new ItemPrice(1, 3)),
            Map.entry("minecraft:dirt", new ItemPrice(1, 3)),
            Map.entry("minecraft:gravel", new ItemPrice(1, 3)),
            Map.entry("minecraft:sand", new ItemPrice(1, 4)),
            Map.entry("minecraft:granite", new ItemPrice(1, 3)),
            Map.entry("minecraft:diorite", new ItemPrice(1, 3)),
            Map.entry("minecraft:andesite", new ItemPrice(1, 3)),
            Map.entry("minecraft:glass", new ItemPrice(3, 8)),
            Map.entry("minecraft:stone_bricks", new ItemPrice(3, 8)),
            Map.entry("minecraft:bread", new ItemPrice(2, 6)),
            Map.entry("minecraft:iron_ingot", new ItemPrice(8, 20)),
            Map.entry("minecraft:gold_ingot", new ItemPrice(12, 30)),
            Map.entry("minecraft:diamond", new ItemPrice(50, 120)),
            Map.entry("minecraft:iron_trapdoor", new ItemPrice(10, 40)),
            Map.entry("minecraft:iron_pickaxe", new ItemPrice(20, 80)),
            Map.entry("minecraft:diamond_pickaxe", new ItemPrice(80, 300))
    );

    private MerchantTradeSync() {
    }

    /**
     * Returns early unless the server tick is a multiple of 20. It then walks every level and
     * colony. A colony with no scheduled visit (nextVisitTick of 0 or below) only gets a random
     * future tick set, so the first automatic visit always comes at least 6000 ticks after
     * enabling. The limit check sits at the top of the loop, so once one visit runs, the next
     * colony reached ends the whole sweep.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (event.getServer().getTickCount() % SCHEDULER_CHECK_INTERVAL_SERVER_TICKS != 0) {
            return;
        }

        IColonyManager colonyManager = IColonyManager.getInstance();
        int visitsThisSweep = 0;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            MerchantTradeData data = MerchantTradeData.get(level);
            for (IColony colony : colonyManager.getColonies(level)) {
                if (visitsThisSweep >= MAX_AUTO_VISITS_PER_SWEEP) {
                    return;
                }
                MerchantTradeData.MerchantColonyState state = data.stateFor(colony.getID());
                if (!state.enabled()) {
                    continue;
                }

                // The clock is read per colony because each colony can sit in a different level
                // with its own day time.
                long gameTick = merchantClock(level);
                if (state.nextVisitTick() <= 0L) {
                    data.setNextVisitTick(colony.getID(), randomNextVisitTick(gameTick));
                    continue;
                }
                if (gameTick < state.nextVisitTick()) {
                    continue;
                }

                visit(level, colony, data, gameTick);
                // Rescheduling comes after the visit, from the same gameTick. With a visit at tick
                // 24000, the next one falls between 30000 and 42000.
                data.setNextVisitTick(colony.getID(), randomNextVisitTick(gameTick));
                visitsThisSweep++;
            }
        }
    }

    /**
     * Runs a visit immediately whether or not the colony is enabled or due. It then restarts the
     * automatic schedule from now, so a manual visit also pushes back the next automatic one.
     */
    public static MerchantTradeData.MerchantTradeResult visitNow(ServerLevel level, IColony colony) {
        MerchantTradeData data = MerchantTradeData.get(level);
        long gameTick = merchantClock(level);
        MerchantTradeData.MerchantTradeResult result = visit(level, colony, data, gameTick);
        data.setNextVisitTick(colony.getID(), randomNextVisitTick(gameTick));
        return result;
    }

    /**
     * Produces plain-text status. It shows the first six history entries and, under each, at most
     * two skipped reasons.
     */
    public static List<String> statusLines(ServerLevel level, IColony colony) {
        MerchantTradeData.MerchantColonyState state = MerchantTradeData.get(level).stateFor(colony.getID());
        long cooldown = nextVisitCooldown(level, state);
        List<String> lines = new ArrayList<>();
        lines.add("Merchant colony " + colony.getID() + " (" + colony.getName() + "): enabled=" + state.enabled());
        lines.add("Credits: " + state.credits());
        lines.add("Next automatic visit in: " + cooldown + " ticks");
        if (state.history().isEmpty()) {
            lines.add("History: none");
            return lines;
        }
        for (MerchantTradeData.MerchantTradeResult result : state.history().stream().limit(6).toList()) {
            lines.add("Visit @" + result.tick() + ": " + result.summary());
            for (String skipped : result.skippedReasons().stream().limit(2).toList()) {
                lines.add("  skipped: " + skipped);
            }
        }
        return lines;
    }

    /**
     * Styled version of statusLines. The cooldown shows green when it is 0, meaning unscheduled or
     * overdue. Each of up to six history entries is expanded with its tick through
     * resultComponents.
     */
    public static List<Component> statusComponents(ServerLevel level, IColony colony) {
        MerchantTradeData.MerchantColonyState state = MerchantTradeData.get(level).stateFor(colony.getID());
        long cooldown = nextVisitCooldown(level, state);
        List<Component> components = new ArrayList<>();
        components.add(Component.literal("=== MCLive Merchant ===").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        components.add(Component.literal("Colony: ").withStyle(ChatFormatting.YELLOW)
                .append(Component.literal("#" + colony.getID() + " " + colony.getName()).withStyle(ChatFormatting.WHITE)));
        components.add(Component.literal("Enabled: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(state.enabled()))
                        .withStyle(state.enabled() ? ChatFormatting.GREEN : ChatFormatting.RED)));
        components.add(Component.literal("Credits: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(state.credits())).withStyle(ChatFormatting.AQUA)));
        components.add(Component.literal("Next automatic visit: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(cooldown + " ticks").withStyle(cooldown <= 0 ? ChatFormatting.GREEN : ChatFormatting.YELLOW)));
        components.add(Component.literal(""));
        components.add(Component.literal("Recent Visits").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        if (state.history().isEmpty()) {
            components.add(Component.literal("No merchant visits recorded yet.").withStyle(ChatFormatting.DARK_GRAY));
            return components;
        }
        for (MerchantTradeData.MerchantTradeResult result : state.history().stream().limit(6).toList()) {
            components.addAll(resultComponents(result, true));
        }
        return components;
    }

    /**
     * Formats the result just returned by visit or visitNow. The tick is left out because the
     * visit has just happened.
     */
    public static List<Component> visitComponents(IColony colony, MerchantTradeData.MerchantTradeResult result) {
        List<Component> components = new ArrayList<>();
        components.add(Component.literal("=== Merchant Visit Completed ===").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        components.add(Component.literal("Colony: ").withStyle(ChatFormatting.YELLOW)
                .append(Component.literal("#" + colony.getID() + " " + colony.getName()).withStyle(ChatFormatting.WHITE)));
        components.addAll(resultComponents(result, false));
        return components;
    }

    /**
     * Lists the balance and up to ten entries from the credit transaction log, which holds direct
     * transactions such as player deposits rather than trade visits. The delta is green when it is
     * zero or positive and red when negative.
     */
    public static List<Component> creditComponents(ServerLevel level, IColony colony) {
        MerchantTradeData.MerchantColonyState state = MerchantTradeData.get(level).stateFor(colony.getID());
        List<Component> components = new ArrayList<>();
        components.add(Component.literal("=== Merchant Credits ===").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        components.add(Component.literal("Balance: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(state.credits())).withStyle(ChatFormatting.AQUA)));
        components.add(Component.literal("Recent credit transactions").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        if (state.transactions().isEmpty()) {
            components.add(Component.literal("No direct credit transactions yet. Trade visits are shown in merchant history.")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return components;
        }
        for (MerchantTradeData.CreditTransaction transaction : state.transactions().stream().limit(10).toList()) {
            components.add(Component.literal("  " + transaction.type() + " ").withStyle(ChatFormatting.YELLOW)
                    .append(Component.literal(formatSigned(transaction.creditsDelta()))
                            .withStyle(transaction.creditsDelta() >= 0 ? ChatFormatting.GREEN : ChatFormatting.RED))
                    .append(Component.literal(" | " + transaction.itemId() + " x" + transaction.quantity())
                            .withStyle(ChatFormatting.GRAY))
                    .append(Component.literal(" | " + transaction.reason()).withStyle(ChatFormatting.DARK_GRAY)));
        }
        return components;
    }

    /**
     * Dry run of a visit. It calls the same planners with the current state but removes, inserts
     * and records nothing. Imports are listed without the credit check that visit applies, and
     * without the credits the exports would earn first.
     */
    public static List<Component> planComponents(ServerLevel level, IColony colony) {
        MerchantTradeData.MerchantColonyState state = MerchantTradeData.get(level).stateFor(colony.getID());
        List<BuildingWareHouse> warehouses = warehouses(colony);
        Set<String> activeRequests = activeRequestedItemIds(colony);
        List<TradeOffer> exports = planExports(level, colony, warehouses, state, activeRequests, merchantClock(level), state.maxExportsPerVisit());
        List<TradeOffer> imports = planImports(level, colony, warehouses, state.maxImportsPerVisit());
        List<Component> components = new ArrayList<>();
        components.add(Component.literal("=== Merchant Next Plan ===").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        components.add(Component.literal("Credits available: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(state.credits())).withStyle(ChatFormatting.AQUA)));
        appendOfferSection(components, "Would Sell / Export", exports, ChatFormatting.AQUA, true);
        appendOfferSection(components, "Would Buy / Import", imports, ChatFormatting.GREEN, false);
        return components;
    }

    /**
     * Converts the player's main-hand stack into credits at export value.
     */
    public static Component depositHeldItem(ServerPlayer player, ServerLevel level, IColony colony, int requestedCount) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            return Component.literal("Hold an item to deposit it as merchant credits.").withStyle(ChatFormatting.RED);
        }
        // The requested amount is clamped to between 1 and the held count. For example, asking for
        // 100 while holding 10 glass deposits 10, at an export value of 3, for 30 credits.
        int count = Math.min(Math.max(1, requestedCount), held.getCount());
        int credits = exportValue(held) * count;
        if (credits <= 0) {
            return Component.literal("This item has no merchant credit value.").withStyle(ChatFormatting.RED);
        }
        // The id is taken before shrinking, because shrinking the whole stack leaves it empty.
        String itemId = stackId(held);
        // Items leave the hand before the transaction is recorded. The held stack is the player's
        // live inventory stack, so no separate removal step is needed.
        held.shrink(count);
        MerchantTradeData.get(level).recordTransaction(colony.getID(), new MerchantTradeData.CreditTransaction(
                merchantClock(level),
                colony.getID(),
                "PLAYER_DEPOSIT",
                itemId,
                count,
                credits,
                "player deposited held item"
        ));
        return Component.literal("Deposited ").withStyle(ChatFormatting.GREEN)
                .append(Component.literal(itemId + " x" + count).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" for +" + credits + " credits.").withStyle(ChatFormatting.GREEN));
    }

    /**
     * One-line summary. The first history entry is the one shown as the last visit.
     */
    static String dashboardLine(ServerLevel level, IColony colony) {
        MerchantTradeData.MerchantColonyState state = MerchantTradeData.get(level).stateFor(colony.getID());
        String last = state.history().isEmpty()
                ? "no visits yet"
                : state.history().getFirst().summary();
        return "Merchant: " + (state.enabled() ? "ON" : "OFF")
                + ", credits=" + state.credits()
                + ", last=" + last;
    }

    static boolean isEnabled(ServerLevel level, IColony colony) {
        return MerchantTradeData.get(level).stateFor(colony.getID()).enabled();
    }

    static int credits(ServerLevel level, IColony colony) {
        return MerchantTradeData.get(level).stateFor(colony.getID()).credits();
    }

    static long nextVisitTicks(ServerLevel level, IColony colony) {
        return nextVisitCooldown(level, MerchantTradeData.get(level).stateFor(colony.getID()));
    }

    /**
     * Returns 0 both for a colony with no schedule and for one whose visit tick has already
     * passed. Otherwise it returns the ticks left on the merchant clock.
     */
    private static long nextVisitCooldown(ServerLevel level, MerchantTradeData.MerchantColonyState state) {
        return state.nextVisitTick() <= 0L
                ? 0L
                : Math.max(0L, state.nextVisitTick() - merchantClock(level));
    }

    /**
     * nextInt's upper bound is exclusive, so the +1 makes 18000 itself reachable.
     */
    private static long randomNextVisitTick(long currentTick) {
        return currentTick + ThreadLocalRandom.current().nextInt(MIN_VISIT_INTERVAL_TICKS, MAX_VISIT_INTERVAL_TICKS + 1);
    }

    /**
     * All merchant ticks, including schedules, history ticks and import cooldowns, use the level's
     * day time. Comparisons between stored and current ticks only make sense on this same clock.
     */
    private static long merchantClock(ServerLevel level) {
        return level.getDayTime();
    }

    /**
     * Exports run before imports so that credits earned in this visit can pay for its imports.
     * creditsAvailable is a running local balance used only for affordability checks. The net
     * change goes into the result as creditsDelta, and the result is recorded through
     * data.recordResult.
     */
    private static MerchantTradeData.MerchantTradeResult visit(ServerLevel level, IColony colony, MerchantTradeData data, long gameTick) {
        List<BuildingWareHouse> warehouses = warehouses(colony);
        List<String> imported = new ArrayList<>();
        List<String> exported = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        // With no warehouse, nothing can be removed or inserted, so the visit is recorded with a
        // single skipped reason and no credit change.
        if (warehouses.isEmpty()) {
            MerchantTradeData.MerchantTradeResult result = new MerchantTradeData.MerchantTradeResult(gameTick, colony.getID(), List.of(), List.of(), 0, List.of("no warehouse available"));
            data.recordResult(colony.getID(), result);
            return result;
        }

        int creditsDelta = 0;
        int creditsAvailable = data.stateFor(colony.getID()).credits();

        MerchantTradeData.MerchantColonyState state = data.stateFor(colony.getID());
        Set<String> activeRequests = activeRequestedItemIds(colony);
        for (TradeOffer exportOffer : planExports(level, colony, warehouses, state, activeRequests, gameTick, state.maxExportsPerVisit())) {
            // removeFromWarehouses may take fewer than planned. Credits are earned on the amount
            // actually removed; for example, 100 of 128 cobblestone at 1 credit gives +100.
            int removed = removeFromWarehouses(warehouses, exportOffer.stack.copyWithCount(exportOffer.count));
            if (removed <= 0) {
                skipped.add("export failed: " + exportOffer.itemId);
                continue;
            }
            int earned = removed * exportOffer.unitValue;
            creditsAvailable += earned;
            creditsDelta += earned;
            exported.add(exportOffer.itemId + " x" + removed + " (+" + earned + " credits)");
        }

        for (TradeOffer importOffer : planImports(level, colony, warehouses, data.stateFor(colony.getID()).maxImportsPerVisit())) {
            int cost = importOffer.count * importOffer.unitValue;
            // Affordability is judged on the full planned count. An import of 20 iron ingots at 20
            // each costs 400 and is skipped if the balance is 399, even if only part would have
            // fit.
            if (cost > creditsAvailable) {
                skipped.add("not enough credits for import: " + importOffer.itemId + " cost=" + cost);
                continue;
            }
            ItemStack stack = importOffer.stack.copyWithCount(importOffer.count);
            ItemStack remainder = insertIntoWarehouses(warehouses, stack);
            // Pays only for what the warehouses accepted. If 128 glass is offered and 28 are left
            // over, 100 are charged at 8 each, for 800.
            int inserted = stack.getCount() - (remainder.isEmpty() ? 0 : remainder.getCount());
            if (inserted <= 0) {
                skipped.add("warehouse full for import: " + importOffer.itemId);
                continue;
            }
            int spent = inserted * importOffer.unitValue;
            creditsAvailable -= spent;
            creditsDelta -= spent;
            imported.add(importOffer.itemId + " x" + inserted + " (-" + spent + " credits)");
            // The import tick stored here is what planExports reads through recentImportTick to
            // hold back exports of the same item.
            data.markImported(colony.getID(), importOffer.itemId, gameTick);
        }

        // A visit that found nothing to do still gets a reason, so its history entry never appears
        // as blank.
        if (imported.isEmpty() && exported.isEmpty() && skipped.isEmpty()) {
            skipped.add("no safe trade offers this visit");
        }

        MerchantTradeData.MerchantTradeResult result = new MerchantTradeData.MerchantTradeResult(
                gameTick,
                colony.getID(),
                List.copyOf(imported),
                List.copyOf(exported),
                creditsDelta,
                List.copyOf(skipped)
        );
        data.recordResult(colony.getID(), result);
        return result;
    }

    /**
     * Request-driven offers are gathered first; if they already reach the limit, threshold offers
     * are not considered at all. Otherwise stock-threshold deficits are added, and everything is
     * sorted by priority, highest first, then cheaper unit price, then id, before the limit is
     * applied.
     */
    private static List<TradeOffer> planImports(ServerLevel level, IColony colony, List<BuildingWareHouse> warehouses, int limit) {
        List<TradeOffer> offers = new ArrayList<>();
        offers.addAll(planRequestImports(colony, warehouses, limit));
        if (offers.size() >= limit) {
            return offers.stream().limit(limit).toList();
        }

        ColonyAutomationSettings settings = ColonyAutomationSettings.get(level);
        // Thresholds of zero or below never ask for stock. Items outside the vanilla namespace are
        // never bought.
        for (ColonyAutomationSettings.StockThreshold threshold : settings.thresholdsFor(colony.getID())) {
            if (threshold.minimum() <= 0) {
                continue;
            }
            ItemStack stack = ColonyAutomationSettings.craftStack(threshold);
            if (stack.isEmpty() || !isSafeImport(stack)) {
                continue;
            }
            // Stock is counted across warehouses and supply chests. Items already in the colony
            // reduce the deficit even if they are not in a warehouse.
            int stocked = countTotalMatching(colony, warehouses, predicateForStockThreshold(threshold));
            int deficit = threshold.minimum() - stocked;
            if (deficit <= 0) {
                continue;
            }
            // A minimum of 500 stone with 100 stocked gives a deficit of 400, capped at 64 × 2 =
            // 128 for this visit. The max(…, 1) guards against a max stack size below 1.
            int count = Math.min(deficit, Math.max(stack.getMaxStackSize(), 1) * MAX_STACKS_PER_ITEM);
            offers.add(new TradeOffer(stackId(stack), stack.copyWithCount(1), count, importValue(stack), PRIORITY_STOCK_BUFFER, "stock buffer deficit"));
        }

        offers.sort(Comparator.<TradeOffer>comparingInt(offer -> -offer.priority)
                .thenComparingInt(offer -> offer.unitValue)
                .thenComparing(offer -> offer.itemId));
        return offers.stream().limit(limit).toList();
    }

    /**
     * Gathers request tokens from both the player resolver and the retrying resolver. The set
     * merges any token held by both. Demand is then summed per item id, so two open requests for
     * 16 and 32 torches become one entry of 48.
     */
    private static List<TradeOffer> planRequestImports(IColony colony, List<BuildingWareHouse> warehouses, int limit) {
        Map<String, RequestedItem> requested = new LinkedHashMap<>();
        try {
            IRequestManager requestManager = colony.getRequestManager();
            Set<IToken<?>> tokens = new HashSet<>();
            IPlayerRequestResolver playerResolver = requestManager.getPlayerResolver();
            IRetryingRequestResolver retryingResolver = requestManager.getRetryingRequestResolver();
            if (playerResolver != null) {
                tokens.addAll(playerResolver.getAllAssignedRequests());
            }
            if (retryingResolver != null) {
                tokens.addAll(retryingResolver.getAllAssignedRequests());
            }

            for (IToken<?> token : tokens) {
                IRequest<?> request = requestManager.getRequestForToken(token);
                if (request == null || !isActiveRequest(request)) {
                    continue;
                }
                Optional<ItemStack> requestedStack = stackFromRequest(request);
                if (requestedStack.isEmpty() || !isSafeImport(requestedStack.get())) {
                    continue;
                }
                int count = requestItemPressure(request);
                if (count <= 0) {
                    continue;
                }
                ItemStack stack = requestedStack.get().copyWithCount(1);
                requested.compute(stackId(stack), (id, prior) -> prior == null
                        ? new RequestedItem(stack, count)
                        : new RequestedItem(prior.stack, prior.count + count));
            }
        } catch (Exception e) {
            MinecoloniesLive.LOGGER.warn("MerchantTradeSync: failed to scan open requests for colony {}", colony.getID(), e);
        }

        List<TradeOffer> offers = new ArrayList<>();
        for (Map.Entry<String, RequestedItem> entry : requested.entrySet()) {
            ItemStack stack = entry.getValue().stack;
            // Demand is compared with stock in both warehouses and supply chests, and only the
            // shortfall is bought, capped as in planImports.
            int stocked = countTotalMatching(colony, warehouses, itemStack -> ItemStack.isSameItem(itemStack, stack));
            int deficit = entry.getValue().count - stocked;
            if (deficit <= 0) {
                continue;
            }
            int count = Math.min(deficit, Math.max(stack.getMaxStackSize(), 1) * MAX_STACKS_PER_ITEM);
            offers.add(new TradeOffer(entry.getKey(), stack.copyWithCount(1), count, importValue(stack), PRIORITY_REQUEST, "open request demand"));
            if (offers.size() >= limit) {
                break;
            }
        }
        return offers;
    }

    /**
     * Only items with an export rule are considered. An item is skipped if any active request
     * names it, or if it was imported within the last 36000 ticks. Only warehouse stock counts as
     * surplus, because only warehouses are emptied by removeFromWarehouses. The unit value comes
     * from exportValue.
     */
    private static List<TradeOffer> planExports(ServerLevel level, IColony colony, List<BuildingWareHouse> warehouses, MerchantTradeData.MerchantColonyState state, Set<String> activeRequests, long gameTick, int limit) {
        List<TradeOffer> offers = new ArrayList<>();
        List<ColonyAutomationSettings.StockThreshold> thresholds = ColonyAutomationSettings.get(level).thresholdsFor(colony.getID());
        for (Map.Entry<String, ExportRule> entry : EXPORT_RULES.entrySet()) {
            ItemStack stack = stackFromId(entry.getKey());
            if (stack.isEmpty() || activeRequests.contains(entry.getKey())) {
                continue;
            }
            long lastImport = state.recentImportTick(entry.getKey());
            if (lastImport > 0L && gameTick - lastImport < IMPORT_EXPORT_COOLDOWN_TICKS) {
                continue;
            }

            int warehouseStock = countInWarehouses(warehouses, itemStack -> ItemStack.isSameItem(itemStack, stack));
            // Keep the rule's reserve in stock, or the colony's stock threshold for the item when it
            // is higher, so a visit never sells below a threshold and buys the item back. 1500
            // cobblestone against a 1024 reserve leaves a surplus of 476, which the next line caps
            // at 128.
            int reserve = entry.getValue().reserve;
            for (ColonyAutomationSettings.StockThreshold threshold : thresholds) {
                if (predicateForStockThreshold(threshold).test(stack)) {
                    reserve = Math.max(reserve, threshold.minimum());
                }
            }
            int surplus = warehouseStock - reserve;
            if (surplus <= 0) {
                continue;
            }
            // The cap uses the item's max stack size directly, so 476 surplus cobblestone is
            // limited to 128.
            int count = Math.min(surplus, stack.getMaxStackSize() * MAX_STACKS_PER_ITEM);
            offers.add(new TradeOffer(entry.getKey(), stack, count, exportValue(stack), 0, "warehouse surplus"));
        }
        // The rules map has no fixed order. Sorting by id makes the subset kept by the limit the
        // same on every call, so planComponents previews what visit would sell.
        offers.sort(Comparator.comparing(offer -> offer.itemId));
        return offers.stream().limit(limit).toList();
    }

    /**
     * Takes items from the warehouses in list order, removing from each at most what it holds.
     * remaining is only reduced when the removal call reports success. The return is the amount
     * actually taken: 128 wanted from warehouses holding 100 and 50 gives 100 from the first and
     * 28 from the second.
     */
    private static int removeFromWarehouses(List<BuildingWareHouse> warehouses, ItemStack stack) {
        int remaining = stack.getCount();
        for (BuildingWareHouse warehouse : warehouses) {
            if (remaining <= 0) {
                break;
            }
            int available = countInWarehouses(List.of(warehouse), itemStack -> ItemStack.isSameItem(itemStack, stack));
            if (available <= 0) {
                continue;
            }
            int toRemove = Math.min(remaining, available);
            if (InventoryUtils.removeStacksFromProvider(warehouse, List.of(stack.copyWithCount(toRemove)))) {
                remaining -= toRemove;
            }
        }
        return stack.getCount() - remaining;
    }

    /**
     * Works on a copy, so the caller's stack keeps its count for the inserted-amount calculation
     * in visit. Each warehouse receives whatever is left after the previous one. The method
     * returns EMPTY once everything is placed, or the leftover otherwise.
     */
    private static ItemStack insertIntoWarehouses(List<BuildingWareHouse> warehouses, ItemStack stack) {
        ItemStack remaining = stack.copy();
        for (BuildingWareHouse warehouse : warehouses) {
            if (remaining.isEmpty()) {
                return ItemStack.EMPTY;
            }
            remaining = InventoryUtils.addItemStackToProviderWithResult(warehouse, remaining);
        }
        return remaining;
    }

    /**
     * Totals matches in warehouses and in the colony's registered supply chests.
     */
    private static int countTotalMatching(IColony colony, List<BuildingWareHouse> warehouses, Predicate<ItemStack> predicate) {
        return countInWarehouses(warehouses, predicate)
                + SupplyChestRegistry.countMatching(colony, predicate);
    }

    /**
     * Integer.MAX_VALUE is passed as the target amount, and each warehouse's returned amount is
     * added as the count of matching items it holds.
     */
    private static int countInWarehouses(List<BuildingWareHouse> warehouses, Predicate<ItemStack> predicate) {
        int sum = 0;
        for (BuildingWareHouse warehouse : warehouses) {
            sum += InventoryUtils.hasBuildingEnoughElseCount(warehouse, predicate, Integer.MAX_VALUE);
        }
        return sum;
    }

    /**
     * Scans every building in the colony on each call. Callers pass the resulting list through a
     * whole visit or plan.
     */
    private static List<BuildingWareHouse> warehouses(IColony colony) {
        List<BuildingWareHouse> result = new ArrayList<>();
        for (Object building : colony.getServerBuildingManager().getBuildings().values()) {
            if (building instanceof BuildingWareHouse warehouse) {
                result.add(warehouse);
            }
        }
        return result;
    }

    /**
     * A selector starting with "#" matches an item tag, for example "#minecraft:logs". If the tag
     * id does not parse, the full selector is tried as an item id, and one that resolves to no
     * item yields a predicate that matches nothing.
     */
    private static Predicate<ItemStack> predicateForStockThreshold(ColonyAutomationSettings.StockThreshold threshold) {
        if (threshold.selector().startsWith("#")) {
            ResourceLocation tagId = ResourceLocation.tryParse(threshold.selector().substring(1));
            if (tagId != null) {
                TagKey<Item> tag = TagKey.create(Registries.ITEM, tagId);
                return stack -> stack.is(tag);
            }
        }
        ItemStack stack = stackFromId(threshold.selector());
        return stack.isEmpty() ? itemStack -> false : itemStack -> ItemStack.isSameItem(itemStack, stack);
    }

    /**
     * Only items registered under the vanilla "minecraft" namespace pass, so the merchant never
     * buys modded items.
     */
    private static boolean isSafeImport(ItemStack stack) {
        ResourceLocation id = stack.getItem().builtInRegistryHolder().key().location();
        return "minecraft".equals(id.getNamespace());
    }

    /**
     * Collects the item ids of all active requests from the same two resolvers as
     * planRequestImports. planExports uses the result to avoid selling anything the colony is
     * currently asking for. On failure, whatever ids were already gathered are returned.
     */
    private static Set<String> activeRequestedItemIds(IColony colony) {
        Set<String> result = new HashSet<>();
        try {
            IRequestManager requestManager = colony.getRequestManager();
            Set<IToken<?>> tokens = new HashSet<>();
            IPlayerRequestResolver playerResolver = requestManager.getPlayerResolver();
            IRetryingRequestResolver retryingResolver = requestManager.getRetryingRequestResolver();
            if (playerResolver != null) {
                tokens.addAll(playerResolver.getAllAssignedRequests());
            }
            if (retryingResolver != null) {
                tokens.addAll(retryingResolver.getAllAssignedRequests());
            }
            for (IToken<?> token : tokens) {
                IRequest<?> request = requestManager.getRequestForToken(token);
                if (request != null && isActiveRequest(request)) {
                    stackFromRequest(request).ifPresent(stack -> result.add(stackId(stack)));
                }
            }
        } catch (Exception e) {
            MinecoloniesLive.LOGGER.warn("MerchantTradeSync: failed to protect active requested exports for colony {}", colony.getID(), e);
        }
        return result;
    }

    /**
     * Turns a request into an item count. A Stack request uses its count. A Tool request counts as
     * 1. A crafting request multiplies crafts by output size, so 4 crafts yielding 8 each give 32.
     * A Delivery request uses its stack count. Any other type gives 0, and planRequestImports then
     * drops that request.
     */
    private static int requestItemPressure(IRequest<?> request) {
        Optional<Stack> asStack = request.getRequestOfType(Stack.class);
        if (asStack.isPresent()) {
            return Math.max(0, asStack.get().getCount());
        }
        if (request.getRequestOfType(Tool.class).isPresent()) {
            return 1;
        }
        Optional<AbstractCrafting> asCraft = request.getRequestOfType(AbstractCrafting.class);
        if (asCraft.isPresent()) {
            AbstractCrafting crafting = asCraft.get();
            int perCraft = Math.max(1, crafting.getStack().getCount());
            return Math.max(0, crafting.getCount() * perCraft);
        }
        return request.getRequestOfType(Delivery.class)
                .map(delivery -> Math.max(0, delivery.getStack().getCount()))
                .orElse(0);
    }

    /**
     * Tries Stack, crafting, Tool and Delivery request types in that order, returning the first
     * non-empty one as a single item. Its id is what the request aggregation and export protection
     * key on.
     */
    private static Optional<ItemStack> stackFromRequest(IRequest<?> request) {
        Optional<ItemStack> fromStack = request.getRequestOfType(Stack.class)
                .map(stack -> stack.getStack().copyWithCount(1))
                .filter(stack -> !stack.isEmpty());
        if (fromStack.isPresent()) {
            return fromStack;
        }

        Optional<ItemStack> fromCrafting = request.getRequestOfType(AbstractCrafting.class)
                .map(crafting -> crafting.getStack().copyWithCount(1))
                .filter(stack -> !stack.isEmpty());
        if (fromCrafting.isPresent()) {
            return fromCrafting;
        }

        Optional<ItemStack> fromTool = request.getRequestOfType(Tool.class)
                .map(Tool::getResult)
                .map(stack -> stack.copyWithCount(1))
                .filter(stack -> !stack.isEmpty());
        if (fromTool.isPresent()) {
            return fromTool;
        }

        return request.getRequestOfType(Delivery.class)
                .map(delivery -> delivery.getStack().copyWithCount(1))
                .filter(stack -> !stack.isEmpty());
    }

    /**
     * Any state other than cancelled, completed or overruled counts as active, including requests
     * still waiting to be assigned or in progress.
     */
    private static boolean isActiveRequest(IRequest<?> request) {
        return request.getState() != RequestState.CANCELLED
                && request.getState() != RequestState.COMPLETED
                && request.getState() != RequestState.OVERRULED;
    }

    /**
     * A price-table entry wins; otherwise the name-based fallback always yields at least 1.
     */
    public static int exportValue(ItemStack stack) {
        String id = stackId(stack);
        ItemPrice explicit = PRICE_TABLE.get(id);
        if (explicit != null) {
            return explicit.exportValue;
        }
        return baseValue(stack);
    }

    /**
     * Without a table entry, the buy price is the larger of export value + 2 and double the export
     * value. Export 1 gives 3, export 3 gives 6, and export 50 gives 100, so buying always costs
     * more than selling.
     */
    public static int importValue(ItemStack stack) {
        String id = stackId(stack);
        ItemPrice explicit = PRICE_TABLE.get(id);
        if (explicit != null) {
            return explicit.importValue;
        }
        int exportValue = exportValue(stack);
        return Math.max(exportValue + 2, exportValue * 2);
    }

    /**
     * Matches substrings of the registry path in a fixed order, and the first match decides.
     * "diamond" is checked before metals, gold beats iron, and any of these beats the food check.
     * So "golden_apple" is priced at 12 rather than 2, and "iron_bars" at 8.
     */
    private static int baseValue(ItemStack stack) {
        String path = stack.getItem().builtInRegistryHolder().key().location().getPath();
        if (path.contains("diamond")) {
            return 50;
        }
        if (path.contains("iron") || path.contains("gold")) {
            return path.contains("gold") ? 12 : 8;
        }
        if (path.contains("glass") || path.contains("brick")) {
            return 3;
        }
        if (path.contains("planks") || path.contains("log")) {
            return 2;
        }
        if (stack.getItem().getFoodProperties(stack, null) != null) {
            return 2;
        }
        return 1;
    }

    /**
     * Returns EMPTY both when the text is not a valid resource location and when the registry
     * lookup gives air. Callers treat an empty stack as an unknown item and skip it.
     */
    private static ItemStack stackFromId(String idText) {
        ResourceLocation id = ResourceLocation.tryParse(idText);
        if (id == null) {
            return ItemStack.EMPTY;
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * Produces strings such as "minecraft:cobblestone", the same form used as keys in EXPORT_RULES
     * and PRICE_TABLE and as the ids of active requests.
     */
    private static String stackId(ItemStack stack) {
        return stack.getItem().builtInRegistryHolder().key().location().toString();
    }

    /**
     * Builds a header line with the imported and exported counts and a signed credit change,
     * colored red, green or gray by its sign. It then lists three sections, each showing "none"
     * when empty. The tick replaces the header title only in history listings.
     */
    private static List<Component> resultComponents(MerchantTradeData.MerchantTradeResult result, boolean includeTick) {
        List<Component> components = new ArrayList<>();
        ChatFormatting creditsColor = result.creditsDelta() < 0 ? ChatFormatting.RED : result.creditsDelta() > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY;
        String title = includeTick ? "Visit @" + result.tick() : "Trade Summary";
        components.add(Component.literal(title).withStyle(ChatFormatting.YELLOW)
                .append(Component.literal(" | imported ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(String.valueOf(result.importedItems().size())).withStyle(ChatFormatting.GREEN))
                .append(Component.literal(", exported ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(String.valueOf(result.exportedItems().size())).withStyle(ChatFormatting.AQUA))
                .append(Component.literal(", credits ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(formatSigned(result.creditsDelta())).withStyle(creditsColor)));
        appendSection(components, "Bought / Imported", result.importedItems(), ChatFormatting.GREEN);
        appendSection(components, "Sold / Exported", result.exportedItems(), ChatFormatting.AQUA);
        appendSection(components, "Skipped", result.skippedReasons(), ChatFormatting.YELLOW);
        return components;
    }

    private static void appendSection(List<Component> components, String title, List<String> values, ChatFormatting color) {
        if (values.isEmpty()) {
            components.add(Component.literal("  " + title + ": none").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        components.add(Component.literal("  " + title + ":").withStyle(color, ChatFormatting.BOLD));
        for (String value : values) {
            components.add(Component.literal("    - ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(value).withStyle(color)));
        }
    }

    /**
     * Shows each planned offer with its full planned count times unit value. Exports, with earning
     * true, show credits gained and imports show credits spent.
     */
    private static void appendOfferSection(List<Component> components, String title, List<TradeOffer> offers, ChatFormatting color, boolean earning) {
        components.add(Component.literal(""));
        components.add(Component.literal(title).withStyle(color, ChatFormatting.BOLD));
        if (offers.isEmpty()) {
            components.add(Component.literal("  none").withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        for (TradeOffer offer : offers) {
            int credits = offer.count * offer.unitValue;
            components.add(Component.literal("  - ").withStyle(ChatFormatting.DARK_GRAY)
                    .append(Component.literal(offer.itemId + " x" + offer.count).withStyle(color))
                    .append(Component.literal(" | " + (earning ? "+" : "-") + credits + " credits")
                            .withStyle(earning ? ChatFormatting.GREEN : ChatFormatting.RED))
                    .append(Component.literal(" | priority " + offer.priority + " | " + offer.reason)
                            .withStyle(ChatFormatting.GRAY)));
        }
    }

    /**
     * Only positive values get an explicit "+"; negatives already carry "-" and zero prints as
     * "0".
     */
    private static String formatSigned(int value) {
        return value > 0 ? "+" + value : String.valueOf(value);
    }

    /**
     * reserve is the warehouse stock that planExports keeps back before anything counts as
     * surplus.
     */
    private record ExportRule(int reserve, int unitValue) {
    }

    /**
     * Fixed per-item prices in credits: the first is paid to the colony when selling, the second
     * charged when buying.
     */
    private record ItemPrice(int exportValue, int importValue) {
    }

    /**
     * Running total of demand for one item across all open requests, with a one-item stack as its
     * template.
     */
    private record RequestedItem(ItemStack stack, int count) {
    }

    /**
     * One planned trade. The stack is a one-item template that visit resizes to count when moving
     * items. unitValue is the price per item, and priority orders imports: 90 for requests, 30 for
     * stock buffers, 0 for exports.
     */
    private record TradeOffer(String itemId, ItemStack stack, int count, int unitValue, int priority, String reason) {
    }
}
