/*
 * Registers the /mclive command tree when the server fires the command registration event, and
 * sends each subcommand to a static handler. Most handlers first look up the colony nearest the
 * command source through closestColony. They then read or change per-colony state kept in
 * level-scoped stores (ColonyAutomationSettings, UpgradeAutomationData, MerchantTradeData), or
 * hand the work to a sync helper, and report the outcome as chat lines. Each handler's int return
 * is the Brigadier command result: usually a count of lines sent or entries changed, and 0 when a
 * lookup or check fails. Access to the whole tree is gated by canUse on the root literal.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.entity.citizen.AbstractEntityCitizen;
import com.minecolonies.api.entity.citizen.Skill;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * The event bus subscription is what makes onRegisterCommands run, so none of these commands exist
 * unless this annotation's mod id matches the loaded mod; the class holds only static handlers and
 * static constants.
 */
@EventBusSubscriber(modid = "minecolonieslive")
public final class MaxCitizenSkillsCommand
{
    /**
     * A source at or above this permission level passes canUse directly; any other source is let
     * in only when it is a player in creative mode.
     */
    private static final int PERMISSION_LEVEL = 2;
    /**
     * These argument names are shared by each Commands.argument definition and the matching get
     * call in its executes lambda, so a name changed in only one place makes the lookup fail at
     * run time; "count" and "id" are written inline instead.
     */
    private static final String COLONY_ID_ARG = "colonyId";
    private static final String ITEM_ID_ARG = "item";
    private static final String ENABLED_ARG = "enabled";
    private static final String MINIMUM_ARG = "minimum";
    private static final String AUTOPILOT_LEVEL_ARG = "level";
    private static final String CITIZEN_ID_ARG = "citizenId";
    /**
     * Half the edge length of the cube searched around the player by restartClosestCitizen; the
     * failure message there spells out "16 blocks", so both must change together.
     */
    private static final double CITIZEN_RECOVERY_RADIUS = 16.0D;

    /**
     * Private so the class is only used through its static members.
     */
    private MaxCitizenSkillsCommand()
    {
    }

    /**
     * Builds each subcommand branch as its own builder, then attaches all of them under the single
     * "mclive" root; because the requires check sits on the root, every child inherits it.
     */
    @SubscribeEvent
    public static void onRegisterCommands(final RegisterCommandsEvent event)
    {
        // With no further argument this targets the closest colony, "all" walks every colony in
        // the source's level, and "colony <id>" rejects ids below 1 during parsing, before any
        // handler runs.
        final LiteralArgumentBuilder<CommandSourceStack> maxSkills = Commands.literal("maxskills")
            .executes(ctx -> maxClosestColony(ctx.getSource()))
            .then(Commands.literal("all")
                .executes(ctx -> maxAllColonies(ctx.getSource())))
            .then(Commands.literal("colony")
                .then(Commands.argument(COLONY_ID_ARG, IntegerArgumentType.integer(1))
                    .executes(ctx -> maxColonyById(ctx.getSource(), IntegerArgumentType.getInteger(ctx, COLONY_ID_ARG)))));

        // Every upgrades subcommand works on the closest colony; refresh both reruns the planner
        // and prints the same lines that status prints.
        final LiteralArgumentBuilder<CommandSourceStack> upgrades = Commands.literal("upgrades")
            .then(Commands.literal("status")
                .executes(ctx -> upgradeStatus(ctx.getSource())))
            .then(Commands.literal("enable")
                .then(Commands.argument(ENABLED_ARG, BoolArgumentType.bool())
                    .executes(ctx -> setUpgradesEnabled(ctx.getSource(), BoolArgumentType.getBool(ctx, ENABLED_ARG)))))
            .then(Commands.literal("clear")
                .executes(ctx -> clearFinishedUpgradeTasks(ctx.getSource())))
            .then(Commands.literal("refresh")
                .executes(ctx -> refreshUpgrades(ctx.getSource())));

        // "off" reuses setAutopilotLevel with the text "0", so it behaves exactly like "set 0" and
        // depends on byNameOrLevel reading that text.
        final LiteralArgumentBuilder<CommandSourceStack> autopilot = Commands.literal("autopilot")
            .then(Commands.literal("get")
                .executes(ctx -> autopilotStatus(ctx.getSource())))
            .then(Commands.literal("set")
                .then(Commands.argument(AUTOPILOT_LEVEL_ARG, StringArgumentType.word())
                    .executes(ctx -> setAutopilotLevel(ctx.getSource(), StringArgumentType.getString(ctx, AUTOPILOT_LEVEL_ARG)))))
            .then(Commands.literal("off")
                .executes(ctx -> setAutopilotLevel(ctx.getSource(), "0")));

        // history runs the same handler as status, and contracts, with or without accept or
        // cancel, always runs merchantContracts; the parsed id argument is never read by that
        // handler.
        final LiteralArgumentBuilder<CommandSourceStack> merchant = Commands.literal("merchant")
            .then(Commands.literal("status")
                .executes(ctx -> merchantStatus(ctx.getSource())))
            .then(Commands.literal("credits")
                .executes(ctx -> merchantCredits(ctx.getSource())))
            .then(Commands.literal("plan")
                .executes(ctx -> merchantPlan(ctx.getSource())))
            .then(Commands.literal("deposit")
                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                    .executes(ctx -> merchantDeposit(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "count")))))
            .then(Commands.literal("contracts")
                .executes(ctx -> merchantContracts(ctx.getSource()))
                .then(Commands.literal("accept")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .executes(ctx -> merchantContracts(ctx.getSource()))))
                .then(Commands.literal("cancel")
                    .then(Commands.argument("id", StringArgumentType.word())
                        .executes(ctx -> merchantContracts(ctx.getSource())))))
            .then(Commands.literal("enable")
                .then(Commands.argument(ENABLED_ARG, BoolArgumentType.bool())
                    .executes(ctx -> setMerchantEnabled(ctx.getSource(), BoolArgumentType.getBool(ctx, ENABLED_ARG)))))
            .then(Commands.literal("visit")
                .executes(ctx -> merchantVisit(ctx.getSource())))
            .then(Commands.literal("history")
                .executes(ctx -> merchantStatus(ctx.getSource())));


        // restart with no id picks the nearest citizen entity around the player, while restart
        // <id> looks the citizen up by id; the ids to use are the ones printed by list.
        final LiteralArgumentBuilder<CommandSourceStack> citizen = Commands.literal("citizen")
            .then(Commands.literal("list")
                .executes(ctx -> listCitizens(ctx.getSource())))
            .then(Commands.literal("restart")
                .executes(ctx -> restartClosestCitizen(ctx.getSource()))
                .then(Commands.argument(CITIZEN_ID_ARG, IntegerArgumentType.integer(1))
                    .executes(ctx -> restartCitizenById(ctx.getSource(), IntegerArgumentType.getInteger(ctx, CITIZEN_ID_ARG)))));

        // The only delivery action is a manual courier rebalance of the closest colony.
        final LiteralArgumentBuilder<CommandSourceStack> delivery = Commands.literal("delivery")
            .then(Commands.literal("balance")
                .executes(ctx -> deliveryBalance(ctx.getSource())));

        // The explain and automation branches are built inline here rather than as named builders;
        // the stock minimum accepts 0, while colony and citizen ids elsewhere start at 1.
        event.getDispatcher().register(Commands.literal("mclive")
            .requires(MaxCitizenSkillsCommand::canUse)
            .then(maxSkills)
            .then(Commands.literal("explain")
                .then(Commands.argument(ITEM_ID_ARG, StringArgumentType.word())
                    .executes(ctx -> explainItem(ctx.getSource(), StringArgumentType.getString(ctx, ITEM_ID_ARG)))))
            .then(Commands.literal("automation")
                .then(Commands.literal("status")
                    .executes(ctx -> automationStatus(ctx.getSource())))
                .then(Commands.literal("enable")
                    .then(Commands.argument(ENABLED_ARG, BoolArgumentType.bool())
                        .executes(ctx -> setAutomationEnabled(ctx.getSource(), BoolArgumentType.getBool(ctx, ENABLED_ARG)))))
                .then(Commands.literal("buffers")
                    .then(Commands.argument(ENABLED_ARG, BoolArgumentType.bool())
                        .executes(ctx -> setStockBuffersEnabled(ctx.getSource(), BoolArgumentType.getBool(ctx, ENABLED_ARG)))))
                .then(Commands.literal("couriers")
                    .then(Commands.argument(ENABLED_ARG, BoolArgumentType.bool())
                        .executes(ctx -> setAutoCourierRebalance(ctx.getSource(), BoolArgumentType.getBool(ctx, ENABLED_ARG)))))
                .then(Commands.literal("research")
                    .then(Commands.argument(ENABLED_ARG, BoolArgumentType.bool())
                        .executes(ctx -> setAutoUniversityResearch(ctx.getSource(), BoolArgumentType.getBool(ctx, ENABLED_ARG)))))
                .then(Commands.literal("stock")
                    .then(Commands.literal("set")
                        .then(Commands.argument(ITEM_ID_ARG, StringArgumentType.word())
                            .then(Commands.argument(MINIMUM_ARG, IntegerArgumentType.integer(0))
                                .executes(ctx -> setStockThreshold(ctx.getSource(), StringArgumentType.getString(ctx, ITEM_ID_ARG), IntegerArgumentType.getInteger(ctx, MINIMUM_ARG))))))
                    .then(Commands.literal("clear")
                        .then(Commands.argument(ITEM_ID_ARG, StringArgumentType.word())
                            .executes(ctx -> clearStockThreshold(ctx.getSource(), StringArgumentType.getString(ctx, ITEM_ID_ARG)))))))
            .then(autopilot)
            .then(Commands.literal("ui")
                .executes(ctx -> openDashboardUi(ctx.getSource())))
            .then(Commands.literal("dashboard")
                .executes(ctx -> dashboard(ctx.getSource())))
            .then(citizen)
            .then(delivery)
            .then(merchant)
            .then(upgrades));
    }

    /**
     * Takes three paths in order: enough permission returns true; a non-player source without it
     * returns false; otherwise the answer depends on the player's creative mode.
     */
    private static boolean canUse(final CommandSourceStack source)
    {
        if (source.hasPermission(PERMISSION_LEVEL))
        {
            return true;
        }

        if (!source.isPlayer())
        {
            return false;
        }

        // getPlayerOrException throws when the source has no player, so any failure to resolve the
        // player, or to read its mode, denies access instead of aborting command registration
        // checks.
        try
        {
            return source.getPlayerOrException().isCreative();
        }
        catch (final Exception ignored)
        {
            return false;
        }
    }

    /**
     * Repeats the nearest-colony lookup and failure message of closestColony inline, then hands
     * the colony to maxColony, so the result is the number of citizens processed.
     */
    private static int maxClosestColony(final CommandSourceStack source)
    {
        final ServerLevel level = source.getLevel();
        final IColony colony = IColonyManager.getInstance().getClosestColony(level, BlockPos.containing(source.getPosition()));
        if (colony == null)
        {
            source.sendFailure(Component.literal("No MineColonies colony found near this position."));
            return 0;
        }

        return maxColony(source, colony);
    }


    /**
     * Parses and validates the item id, finds the nearest colony, and relays each explanation line
     * from the recipe helper as its own chat message.
     */
    private static int explainItem(final CommandSourceStack source, final String itemIdText)
    {
        // tryParse returns null for text that is not a valid resource location, and a bare path
        // such as "bread" gets the default minecraft namespace.
        final ResourceLocation itemId = ResourceLocation.tryParse(itemIdText);
        if (itemId == null)
        {
            source.sendFailure(Component.literal("Invalid item id: " + itemIdText));
            return 0;
        }

        // The item registry hands back air for an id it does not know, so comparing with Items.AIR
        // is how an unknown id is detected.
        final var item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR)
        {
            source.sendFailure(Component.literal("Unknown item id: " + itemId));
            return 0;
        }

        final ServerLevel level = source.getLevel();
        final var colony = IColonyManager.getInstance().getClosestColony(level, BlockPos.containing(source.getPosition()));
        if (colony == null)
        {
            source.sendFailure(Component.literal("No MineColonies colony found near this position."));
            return 0;
        }

        // The helper is given a single-count stack of the item, together with the level and the
        // colony, and returns the text lines to show.
        final List<String> lines = AutoCrafterRecipeSync.explainResolution(level, colony, new ItemStack(item));
        for (final String line : lines)
        {
            source.sendSuccess(() -> Component.literal(line), false);
        }

        // The line count becomes the command result, so an empty explanation yields 0 even though
        // the item and colony were valid.
        return lines.size();
    }

    /**
     * Prints a header, one summary line of the colony's automation flags and autopilot level, then
     * one line per configured stock threshold; returns 1 whenever a colony is found.
     */
    private static int automationStatus(final CommandSourceStack source)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        // Settings are fetched from a store tied to the source's level and then narrowed to this
        // colony's id, so colonies with the same id in other levels are not mixed.
        final ColonyAutomationSettings settings = ColonyAutomationSettings.get(source.getLevel());
        final ColonyAutomationSettings.ColonySettings colonySettings = settings.settingsFor(colony.getID());
        source.sendSuccess(() -> Component.literal("Automation colony " + colony.getID() + " (" + colony.getName() + ")"), false);
        source.sendSuccess(() -> Component.literal("enabled=" + colonySettings.enabled()
            + ", stockBuffers=" + colonySettings.stockBuffersEnabled()
            + ", prediction=" + colonySettings.predictionEnabled()
            + ", courierRebalance=" + colonySettings.autoCourierRebalance()
            + ", autoUniversityResearch=" + colonySettings.autoUniversityResearch()
            + ", autopilot=" + colonySettings.autopilotLevel().level()
            + " " + colonySettings.autopilotLevel().key()), false);
        // Each threshold shows its selector, the item it crafts and its minimum; a colony with no
        // thresholds prints only the first two lines.
        for (final ColonyAutomationSettings.StockThreshold threshold : settings.thresholdsFor(colony.getID()))
        {
            source.sendSuccess(() -> Component.literal("stock " + threshold.selector()
                + " -> craft " + threshold.craftItemId()
                + " min=" + threshold.minimum()), false);
        }

        return 1;
    }

    /**
     * Prints the closest colony's current autopilot level, then every defined level as a reference
     * list.
     */
    private static int autopilotStatus(final CommandSourceStack source)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        final ColonyAutomationSettings.AutopilotLevel level = ColonyAutomationSettings.get(source.getLevel()).autopilotLevel(colony.getID());
        source.sendSuccess(() -> Component.literal("Autopilot colony " + colony.getID() + " (" + colony.getName()
            + "): " + level.level() + " " + level.key() + " - " + level.description()), false);
        for (final ColonyAutomationSettings.AutopilotLevel candidate : ColonyAutomationSettings.AutopilotLevel.values())
        {
            source.sendSuccess(() -> Component.literal(candidate.level() + " " + candidate.key() + " - " + candidate.description()), false);
        }
        // The numeric level is the command result, so a level numbered 0 gives a zero result even
        // though the status lines were sent.
        return level.level();
    }

    /**
     * Stores the new autopilot level for the closest colony and brings the other per-colony
     * switches in line with it.
     */
    private static int setAutopilotLevel(final CommandSourceStack source, final String levelText)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        // The text can be a level name or a level number; how unmatched text is resolved is up to
        // byNameOrLevel.
        final ColonyAutomationSettings.AutopilotLevel level = ColonyAutomationSettings.AutopilotLevel.byNameOrLevel(levelText);
        final ColonyAutomationSettings settings = ColonyAutomationSettings.get(source.getLevel());
        settings.setAutopilotLevel(colony.getID(), level);
        // The master automation switch is derived from the level: it is off only for OFF and on
        // for any other level.
        settings.setEnabled(colony.getID(), level != ColonyAutomationSettings.AutopilotLevel.OFF);
        // Switch off features that the chosen level no longer covers.
        if (!level.allows(ColonyAutomationSettings.AutopilotLevel.STOCK))
        {
            // Lowering the level clears this switch, but raising it again never turns it back on;
            // it has to be re-enabled by its own command.
            settings.setStockBuffersEnabled(colony.getID(), false);
        }
        if (!level.allows(ColonyAutomationSettings.AutopilotLevel.UPGRADES))
        {
            // Upgrades are switched off in their own store, UpgradeAutomationData, not in
            // ColonyAutomationSettings, so the two stores must stay in step here.
            UpgradeAutomationData.get(source.getLevel()).setEnabled(colony.getID(), false);
        }
        source.sendSuccess(() -> Component.literal("Set MCLive autopilot for colony " + colony.getID() + " to " + level.level() + " " + level.key() + "."), true);
        return level.level();
    }

    /**
     * Builds a health snapshot of the closest colony and sends each of its components as a
     * separate line; returns 1 regardless of how many lines there are.
     */
    private static int dashboard(final CommandSourceStack source)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        final ColonyHealthSnapshot snapshot = ColonyHealthSnapshot.build(source.getLevel(), colony);
        for (final Component line : snapshot.components())
        {
            source.sendSuccess(() -> line, false);
        }

        return 1;
    }

    /**
     * Requires a player source because the dashboard is sent over the network to that player's
     * client.
     */
    private static int openDashboardUi(final CommandSourceStack source)
    {
        if (!source.isPlayer())
        {
            source.sendFailure(Component.literal("The MCLive UI can only be opened by a player."));
            return 0;
        }

        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        // Any exception from resolving the player or sending the dashboard is turned into a
        // failure message carrying the exception text, and the command returns 0.
        try
        {
            MCLiveNetwork.sendDashboard(source.getPlayerOrException(), source.getLevel(), colony);
            source.sendSuccess(() -> Component.literal("Opening MCLive dashboard for colony " + colony.getID() + "."), false);
            return 1;
        }
        catch (final Exception e)
        {
            source.sendFailure(Component.literal("Failed to open MCLive dashboard: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Sends each status line from the merchant helper and returns how many there were; the history
     * subcommand also lands here.
     */
    private static int merchantStatus(final CommandSourceStack source)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }
        final List<Component> lines = MerchantTradeSync.statusComponents(source.getLevel(), colony);
        for (final Component line : lines)
        {
            source.sendSuccess(() -> line, false);
        }
        return lines.size();
    }

    /**
     * Same pattern as merchantStatus, but with the helper's credit lines.
     */
    private static int merchantCredits(final CommandSourceStack source)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }
        final List<Component> lines = MerchantTradeSync.creditComponents(source.getLevel(), colony);
        for (final Component line : lines)
        {
            source.sendSuccess(() -> line, false);
        }
        return lines.size();
    }

    /**
     * Same pattern as merchantStatus, but with the helper's plan lines.
     */
    private static int merchantPlan(final CommandSourceStack source)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }
        final List<Component> lines = MerchantTradeSync.planComponents(source.getLevel(), colony);
        for (final Component line : lines)
        {
            source.sendSuccess(() -> line, false);
        }
        return lines.size();
    }

    /**
     * Passes the player, the level, the colony and a count of at least 1, guaranteed by the
     * argument's bounds, to the deposit helper, and broadcasts the component it returns.
     */
    private static int merchantDeposit(final CommandSourceStack source, final int count)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }
        try
        {
            final Component result = MerchantTradeSync.depositHeldItem(source.getPlayerOrException(), source.getLevel(), colony, count);
            source.sendSuccess(() -> result, true);
            return 1;
        }
        catch (final Exception e)
        {
            source.sendFailure(Component.literal("Merchant deposit requires a player holding the item to deposit."));
            return 0;
        }
    }

    /**
     * Sends a fixed notice and returns 1; it does not look up a colony and does not read any
     * argument.
     */
    private static int merchantContracts(final CommandSourceStack source)
    {
        source.sendSuccess(() -> Component.literal("Merchant contracts are reserved in the economy model but not active yet."), false);
        return 1;
    }

    /**
     * Flips the merchant trade switch for the closest colony in the level's MerchantTradeData
     * store.
     */
    private static int setMerchantEnabled(final CommandSourceStack source, final boolean enabled)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }
        MerchantTradeData.get(source.getLevel()).setEnabled(colony.getID(), enabled);
        source.sendSuccess(() -> Component.literal("Merchant trades " + (enabled ? "enabled" : "disabled") + " for colony " + colony.getID() + "."), true);
        return 1;
    }

    /**
     * Runs a merchant visit right away, turns the visit result into display lines, and returns 1
     * whatever the result holds.
     */
    private static int merchantVisit(final CommandSourceStack source)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        final MerchantTradeData.MerchantTradeResult result = MerchantTradeSync.visitNow(source.getLevel(), colony);
        final List<Component> lines = MerchantTradeSync.visitComponents(colony, result);
        for (final Component line : lines)
        {
            source.sendSuccess(() -> line, false);
        }
        return 1;
    }

    /**
     * Sets only the master automation switch; unlike setAutopilotLevel it leaves the autopilot
     * level and the feature switches unchanged.
     */
    private static int setAutomationEnabled(final CommandSourceStack source, final boolean enabled)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        ColonyAutomationSettings.get(source.getLevel()).setEnabled(colony.getID(), enabled);
        // Passing true to sendSuccess also relays the message to other operators, which every
        // state-changing command here does and the read-only ones do not.
        source.sendSuccess(() -> Component.literal("Minecolonies Live automation " + (enabled ? "enabled" : "disabled") + " for colony " + colony.getID() + "."), true);
        return 1;
    }

    /**
     * Toggles the stock buffer switch independently; autopilot changes can later turn it off
     * again.
     */
    private static int setStockBuffersEnabled(final CommandSourceStack source, final boolean enabled)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        ColonyAutomationSettings.get(source.getLevel()).setStockBuffersEnabled(colony.getID(), enabled);
        source.sendSuccess(() -> Component.literal("Stock buffers " + (enabled ? "enabled" : "disabled") + " for colony " + colony.getID() + "."), true);
        return 1;
    }

    /**
     * Toggles automatic courier rebalancing; the manual delivery balance command runs whether or
     * not this is set.
     */
    private static int setAutoCourierRebalance(final CommandSourceStack source, final boolean enabled)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        ColonyAutomationSettings.get(source.getLevel()).setAutoCourierRebalance(colony.getID(), enabled);
        source.sendSuccess(() -> Component.literal("Warehouse courier auto-rebalance " + (enabled ? "enabled" : "disabled") + " for colony " + colony.getID() + "."), true);
        return 1;
    }

    /**
     * Toggles automatic university research for the closest colony.
     */
    private static int setAutoUniversityResearch(final CommandSourceStack source, final boolean enabled)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        ColonyAutomationSettings.get(source.getLevel()).setAutoUniversityResearch(colony.getID(), enabled);
        source.sendSuccess(() -> Component.literal("Automatic university research " + (enabled ? "enabled" : "disabled") + " for colony " + colony.getID() + "."), true);
        return 1;
    }

    /**
     * Runs one courier rebalance for the closest colony and returns the number moved, so a zero
     * result means nothing changed.
     */
    private static int deliveryBalance(final CommandSourceStack source)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        final int moved = WarehouseCourierBalanceSync.balanceColony(colony);
        // Only a positive move count is broadcast; a zero count gets a private message naming both
        // reasons nothing moved.
        if (moved > 0)
        {
            source.sendSuccess(() -> Component.literal("Balanced warehouse couriers for colony " + colony.getID() + " (moved " + moved + ")."), true);
        }
        else
        {
            source.sendSuccess(() -> Component.literal("No warehouse courier rebalance needed (or no donor with 2+ couriers). Colony " + colony.getID() + "."), false);
        }
        return moved;
    }

    /**
     * Checks the colony and the item id together, then rejects ids the registry does not know
     * before storing the minimum.
     */
    private static int setStockThreshold(final CommandSourceStack source, final String itemIdText, final int minimum)
    {
        final IColony colony = closestColony(source);
        final ResourceLocation itemId = ResourceLocation.tryParse(itemIdText);
        if (colony == null || itemId == null)
        {
            source.sendFailure(Component.literal("Invalid colony or item id."));
            return 0;
        }

        final var item = BuiltInRegistries.ITEM.get(itemId);
        if (item == Items.AIR)
        {
            source.sendFailure(Component.literal("Unknown item id: " + itemId));
            return 0;
        }

        // The key is the parsed id in normalized form, so "bread" and "minecraft:bread" both store
        // under "minecraft:bread" and overwrite one another.
        ColonyAutomationSettings.get(source.getLevel()).setThreshold(colony.getID(), itemId.toString(), minimum);
        source.sendSuccess(() -> Component.literal("Set stock buffer " + itemId + " >= " + minimum + " for colony " + colony.getID() + "."), true);
        return 1;
    }

    /**
     * Skips the registry check that setStockThreshold makes, so any parseable id is passed on to
     * clearThreshold in the same normalized form.
     */
    private static int clearStockThreshold(final CommandSourceStack source, final String itemIdText)
    {
        final IColony colony = closestColony(source);
        final ResourceLocation itemId = ResourceLocation.tryParse(itemIdText);
        if (colony == null || itemId == null)
        {
            source.sendFailure(Component.literal("Invalid colony or item id."));
            return 0;
        }

        ColonyAutomationSettings.get(source.getLevel()).clearThreshold(colony.getID(), itemId.toString());
        source.sendSuccess(() -> Component.literal("Cleared custom stock buffer for " + itemId + " in colony " + colony.getID() + "."), true);
        return 1;
    }

    /**
     * Relays the upgrade planner's status lines for the closest colony and returns their count.
     */
    private static int upgradeStatus(final CommandSourceStack source)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        final List<String> lines = UpgradeAutomationSync.statusLines(source.getLevel(), colony);
        for (final String line : lines)
        {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return lines.size();
    }

    /**
     * Writes the switch straight to UpgradeAutomationData; the autopilot level is not consulted or
     * updated here.
     */
    private static int setUpgradesEnabled(final CommandSourceStack source, final boolean enabled)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        UpgradeAutomationData.get(source.getLevel()).setEnabled(colony.getID(), enabled);
        source.sendSuccess(() -> Component.literal("Automatic upgrades " + (enabled ? "enabled" : "disabled") + " for colony " + colony.getID() + "."), true);
        return 1;
    }

    /**
     * Removes finished upgrade tasks for the closest colony and returns how many went, so a zero
     * result only means there were none.
     */
    private static int clearFinishedUpgradeTasks(final CommandSourceStack source)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        final int removed = UpgradeAutomationData.get(source.getLevel()).removeFinishedTasks(colony.getID());
        source.sendSuccess(() -> Component.literal("Cleared " + removed + " finished automatic upgrade tasks for colony " + colony.getID() + "."), true);
        return removed;
    }

    /**
     * Reruns the planner before reading the status, so the printed lines already reflect this
     * refresh; the result is the number of those lines.
     */
    private static int refreshUpgrades(final CommandSourceStack source)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        UpgradeAutomationSync.refreshNow(source.getLevel(), colony);
        source.sendSuccess(() -> Component.literal("Refreshed automatic upgrade planner for colony " + colony.getID() + "."), true);
        final List<String> lines = UpgradeAutomationSync.statusLines(source.getLevel(), colony);
        for (final String line : lines)
        {
            source.sendSuccess(() -> Component.literal(line), false);
        }
        return lines.size();
    }

    /**
     * Prints a header and one "#id name" line per citizen, the ids that restart <id> expects;
     * returns the citizen count.
     */
    private static int listCitizens(final CommandSourceStack source)
    {
        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        final List<ICitizenData> citizens = colony.getCitizenManager().getCitizens();
        source.sendSuccess(() -> Component.literal("Citizens in colony " + colony.getID() + " (" + colony.getName() + "):"), false);
        for (final ICitizenData citizen : citizens)
        {
            source.sendSuccess(() -> Component.literal("#" + citizen.getId() + " " + citizen.getName()), false);
        }
        return citizens.size();
    }

    /**
     * Finds the citizen entity of the closest colony that is nearest the player and schedules its
     * restart; it needs a player both as the search centre and as the recipient of the restart.
     */
    private static int restartClosestCitizen(final CommandSourceStack source)
    {
        if (!source.isPlayer())
        {
            source.sendFailure(Component.literal("Citizen restart requires a player so MineColonies can send the recovery result."));
            return 0;
        }

        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        try
        {
            final ServerPlayer player = source.getPlayerOrException();
            // ofSize takes the full edge length, so double the radius.
            final double searchSize = CITIZEN_RECOVERY_RADIUS * 2;
            // With a radius of 16 the edge is 32, so the box reaches 16 blocks from the player
            // along each axis and its corners lie about 27.7 blocks away.
            final AABB searchBox = AABB.ofSize(player.position(), searchSize, searchSize, searchSize);
            // Entities without citizen data are dropped before their colony is read, and only
            // citizens whose colony id matches the closest colony remain; squared distance is used
            // because it orders entities the same as true distance.
            final Optional<AbstractEntityCitizen> nearest = source.getLevel().getEntitiesOfClass(AbstractEntityCitizen.class, searchBox,
                    entity -> entity.getCitizenData() != null && entity.getCitizenData().getColony().getID() == colony.getID())
                .stream()
                .min(Comparator.comparingDouble(entity -> entity.distanceToSqr(player)));

            if (nearest.isEmpty())
            {
                source.sendFailure(Component.literal("No MineColonies citizen found within 16 blocks. Use /mclive citizen list then /mclive citizen restart <id>."));
                return 0;
            }

            // Hands off the data of the entity that was found, so the same restart steps run as
            // for an id-based restart.
            return restartCitizen(source, colony, nearest.get().getCitizenData());
        }
        catch (final Exception e)
        {
            source.sendFailure(Component.literal("Could not restart nearest citizen: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Looks the id up through getCivilian in the closest colony only, so an id that belongs to
     * another colony is reported as not found.
     */
    private static int restartCitizenById(final CommandSourceStack source, final int citizenId)
    {
        if (!source.isPlayer())
        {
            source.sendFailure(Component.literal("Citizen restart requires a player so MineColonies can send the recovery result."));
            return 0;
        }

        final IColony colony = closestColony(source);
        if (colony == null)
        {
            return 0;
        }

        final ICitizenData citizen = colony.getCitizenManager().getCivilian(citizenId);
        if (citizen == null)
        {
            source.sendFailure(Component.literal("Citizen #" + citizenId + " was not found in colony " + colony.getID() + "."));
            return 0;
        }

        return restartCitizen(source, colony, citizen);
    }

    /**
     * Pauses the citizen, schedules a restart tied to the requesting player, and flags both the
     * citizen and the colony as changed; returns 1 on success and 0 on any exception.
     */
    private static int restartCitizen(final CommandSourceStack source, final IColony colony, final ICitizenData citizen)
    {
        try
        {
            final ServerPlayer player = source.getPlayerOrException();
            citizen.setPaused(true);
            // The player is passed along here, which is why both restart commands refuse
            // non-player sources before getting this far.
            citizen.scheduleRestart(player);
            citizen.markDirty(0);
            colony.markDirty();
            source.sendSuccess(() -> Component.literal("Scheduled MineColonies restart for citizen #" + citizen.getId()
                + " " + citizen.getName() + ". They should recover on the next AI tick."), true);
            return 1;
        }
        catch (final Exception e)
        {
            source.sendFailure(Component.literal("Could not schedule citizen restart: " + e.getMessage()));
            return 0;
        }
    }

    /**
     * Sends the failure message itself when no colony is found, which is why its callers simply
     * return 0 on null without a message of their own.
     */
    private static IColony closestColony(final CommandSourceStack source)
    {
        final IColony colony = IColonyManager.getInstance().getClosestColony(source.getLevel(), BlockPos.containing(source.getPosition()));
        if (colony == null)
        {
            source.sendFailure(Component.literal("No MineColonies colony found near this position."));
        }
        return colony;
    }

    /**
     * Searches only the colonies of the source's level and takes the first whose id matches, so a
     * colony in another dimension is reported as not found.
     */
    private static int maxColonyById(final CommandSourceStack source, final int colonyId)
    {
        final Optional<IColony> colony = IColonyManager.getInstance().getColonies(source.getLevel()).stream()
            .filter(c -> c.getID() == colonyId)
            .findFirst();

        if (colony.isEmpty())
        {
            source.sendFailure(Component.literal("MineColonies colony " + colonyId + " was not found in this dimension."));
            return 0;
        }

        return maxColony(source, colony.get());
    }

    /**
     * Maxes every colony in the source's level and totals the citizens; with no colonies it
     * reports zero and returns 0.
     */
    private static int maxAllColonies(final CommandSourceStack source)
    {
        int citizens = 0;
        int colonies = 0;
        for (final IColony colony : IColonyManager.getInstance().getColonies(source.getLevel()))
        {
            citizens += maxSkillsInColony(colony);
            colonies++;
        }

        // The running totals are copied into final locals because the message lambda can only
        // capture effectively final variables.
        final int citizenCount = citizens;
        final int colonyCount = colonies;
        source.sendSuccess(() -> Component.literal("Maxed skills for " + citizenCount + " citizens across " + colonyCount + " colonies."), true);
        return citizenCount;
    }

    /**
     * Maxes one colony and broadcasts the citizen count, which is also the command result.
     */
    private static int maxColony(final CommandSourceStack source, final IColony colony)
    {
        final int citizens = maxSkillsInColony(colony);
        source.sendSuccess(() -> Component.literal("Maxed skills for " + citizens + " citizens in colony " + colony.getID() + " (" + colony.getName() + ")."), true);
        return citizens;
    }

    /**
     * Raises every skill of every citizen by the gap to 99, then flags each citizen and the colony
     * as changed; returns the citizen count whether or not any level moved.
     */
    private static int maxSkillsInColony(final IColony colony)
    {
        final List<ICitizenData> citizens = colony.getCitizenManager().getCitizens();
        for (final ICitizenData citizen : citizens)
        {
            for (final Skill skill : Skill.values())
            {
                final int current = citizen.getCitizenSkillHandler().getLevel(skill);
                // The increment is 99 minus the current level, so a skill at 37 gets 62 added and
                // ends at 99; a skill already at 99 gets 0, and one above 99 gets a negative
                // amount.
                citizen.getCitizenSkillHandler().incrementLevel(skill, 99 - current);
            }
            citizen.markDirty(0);
        }

        colony.markDirty();
        return citizens.size();
    }
}
