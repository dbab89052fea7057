/*
 * Collects one colony's automation settings, queue sizes, merchant state and derived warnings into
 * an immutable snapshot. That snapshot is then rendered either as plain text lines or as styled
 * chat components. build reads ColonyAutomationSettings, UpgradeAutomationData,
 * SupplyChestRegistry, MerchantTradeSync and the colony's managers once, so the values are fixed
 * when it returns. Seeing later changes needs a fresh snapshot. lines and components show the same
 * fields, and components adds colours, section headings and command hints.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.requestsystem.manager.IRequestManager;
import com.minecolonies.api.colony.requestsystem.request.IRequest;
import com.minecolonies.api.colony.requestsystem.request.RequestState;
import com.minecolonies.api.colony.requestsystem.resolver.player.IPlayerRequestResolver;
import com.minecolonies.api.colony.requestsystem.resolver.retrying.IRetryingRequestResolver;
import com.minecolonies.api.colony.requestsystem.token.IToken;
import com.minecolonies.live.ColonyAutomationSettings.AutopilotLevel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Each component holds a value captured at build time. The warnings are bare messages, and lines
 * and components add their own prefixes.
 */
public record ColonyHealthSnapshot(
        int colonyId,
        String colonyName,
        AutopilotLevel autopilotLevel,
        boolean automationEnabled,
        boolean stockBuffersEnabled,
        boolean predictionEnabled,
        boolean upgradesEnabled,
        boolean autoUniversityResearch,
        int citizens,
        int buildings,
        int supplyFrames,
        int openRequests,
        int invalidRequests,
        int workOrders,
        int upgradeTasks,
        String merchantStatus,
        boolean merchantEnabled,
        int merchantCredits,
        long merchantNextVisitTicks,
        List<String> warnings) {

    /**
     * settingsFor creates a default entry when the colony has none. Warnings are added in a fixed
     * order, so a colony with auto-crafting off and no work orders gets exactly those two
     * messages, crafting first.
     */
    public static ColonyHealthSnapshot build(ServerLevel level, IColony colony) {
        final ColonyAutomationSettings settings = ColonyAutomationSettings.get(level);
        final ColonyAutomationSettings.ColonySettings colonySettings = settings.settingsFor(colony.getID());
        final UpgradeAutomationData upgradeData = UpgradeAutomationData.get(level);
        // Never throws; on failure it returns whatever counts were reached.
        final RequestCounts requestCounts = countRequests(colony);
        final List<String> warnings = new ArrayList<>();
        if (!colonySettings.enabled()) {
            warnings.add("Auto-crafting is disabled.");
        }
        // Compared after byLevel conversion, so a stored 0 or any negative number counts as OFF.
        if (colonySettings.autopilotLevel() == AutopilotLevel.OFF) {
            warnings.add("Autopilot level is OFF.");
        }
        if (requestCounts.invalidRequests > 0) {
            warnings.add("Invalid request signals detected: " + requestCounts.invalidRequests);
        }
        // An empty work-order list adds a warning, and the size of the same list fills workOrders
        // below.
        if (colony.getWorkManager().getWorkOrders().isEmpty()) {
            warnings.add("No active work orders.");
        }
        return new ColonyHealthSnapshot(
                colony.getID(),
                colony.getName(),
                colonySettings.autopilotLevel(),
                colonySettings.enabled(),
                colonySettings.stockBuffersEnabled(),
                colonySettings.predictionEnabled(),
                upgradeData.isEnabled(colony.getID()),
                colonySettings.autoUniversityResearch(),
                colony.getCitizenManager().getCitizens().size(),
                countBuildings(colony),
                SupplyChestRegistry.get(level).refsForColony(colony).size(),
                requestCounts.openRequests,
                requestCounts.invalidRequests,
                colony.getWorkManager().getWorkOrders().size(),
                upgradeData.stateFor(colony.getID()).tasks().size(),
                MerchantTradeSync.dashboardLine(level, colony),
                MerchantTradeSync.isEnabled(level, colony),
                MerchantTradeSync.credits(level, colony),
                MerchantTradeSync.nextVisitTicks(level, colony),
                List.copyOf(warnings)
        );
    }

    /**
     * Builds the plain-text version. merchantStatus goes in verbatim as its own line, and warnings
     * get one line each, or a single none line when there are none.
     */
    public List<String> lines() {
        final List<String> lines = new ArrayList<>();
        lines.add("=== MCLive Colony Dashboard ===");
        lines.add("Colony: #" + colonyId + " " + colonyName);
        // Shows number, key and description, for example "2 crafting - Automatic crafting and
        // recipe teaching".
        lines.add("Mode: " + autopilotLevel.level() + " " + autopilotLevel.key() + " - " + autopilotLevel.description());
        lines.add("Automation: " + status(automationEnabled)
                + " | Stock buffers: " + status(stockBuffersEnabled)
                + " | Prediction: " + status(predictionEnabled)
                + " | Upgrades: " + status(upgradesEnabled)
                + " | Univ. research: " + status(autoUniversityResearch));
        lines.add("Colony size: " + citizens + " citizens, " + buildings + " buildings, " + supplyFrames + " supply frames");
        lines.add("Queues: " + openRequests + " open requests, " + workOrders + " work orders, " + upgradeTasks + " upgrade tasks");
        lines.add(merchantStatus);
        lines.add("Problems: " + invalidRequests + " invalid request signals");
        if (warnings.isEmpty()) {
            lines.add("Warnings: none");
        } else {
            for (String warning : warnings) {
                lines.add("Warning: " + warning);
            }
        }
        return lines;
    }

    /**
     * Groups the styled lines into Automation, Colony State, Queues and Warnings sections,
     * separated by empty literal lines. Each toggle carries the command hint that changes it,
     * except Prediction, which points to the ui command.
     */
    public List<Component> components() {
        final List<Component> lines = new ArrayList<>();
        lines.add(Component.literal("=== MCLive Colony Dashboard ===").withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
        lines.add(Component.literal("Colony: ").withStyle(ChatFormatting.YELLOW)
                .append(Component.literal("#" + colonyId + " " + colonyName).withStyle(ChatFormatting.WHITE)));
        lines.add(Component.literal("Mode: ").withStyle(ChatFormatting.YELLOW)
                .append(Component.literal(autopilotLevel.level() + " " + autopilotLevel.key()).withStyle(autopilotColor()))
                .append(Component.literal(" - " + autopilotLevel.description()).withStyle(ChatFormatting.GRAY)));
        lines.add(Component.literal(""));

        lines.add(Component.literal("Automation").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        lines.add(toggleLine("Auto-crafting", automationEnabled, "/mclive automation enable <true|false>"));
        lines.add(toggleLine("Stock buffers", stockBuffersEnabled, "/mclive automation buffers <true|false>"));
        lines.add(toggleLine("Prediction", predictionEnabled, "/mclive ui"));
        lines.add(toggleLine("Auto upgrades", upgradesEnabled, "/mclive upgrades enable <true|false>"));
        lines.add(toggleLine("Univ. research", autoUniversityResearch, "/mclive automation research <true|false>"));
        lines.add(Component.literal("Autopilot level: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(autopilotLevel.level())).withStyle(autopilotColor()))
                .append(Component.literal("  change: /mclive autopilot set <0-6>").withStyle(ChatFormatting.DARK_GRAY)));
        lines.add(Component.literal(""));

        lines.add(Component.literal("Colony State").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        lines.add(metricLine("Citizens", citizens, "workers/people in this colony"));
        lines.add(metricLine("Buildings", buildings, "registered MineColonies buildings"));
        lines.add(metricLine("Supply frames", supplyFrames, "external chests counted by MCLive"));
        lines.add(Component.literal(""));

        lines.add(Component.literal("Queues").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        lines.add(metricLine("Open requests", openRequests, "player/retrying MineColonies requests"));
        lines.add(metricLine("Work orders", workOrders, "builder work orders currently active"));
        lines.add(metricLine("Upgrade tasks", upgradeTasks, "MCLive automatic upgrade queue"));
        lines.add(Component.literal(merchantStatus).withStyle(ChatFormatting.GRAY));
        // The count shows red as soon as any invalid signal exists and green at zero.
        lines.add(Component.literal("Invalid request signals: ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(invalidRequests)).withStyle(invalidRequests > 0 ? ChatFormatting.RED : ChatFormatting.GREEN)));
        lines.add(Component.literal(""));

        lines.add(Component.literal("Warnings").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
        if (warnings.isEmpty()) {
            lines.add(Component.literal("OK: no warnings detected.").withStyle(ChatFormatting.GREEN));
        } else {
            for (String warning : warnings) {
                lines.add(Component.literal("! " + warning).withStyle(ChatFormatting.RED));
            }
        }
        lines.add(Component.literal(""));
        lines.add(Component.literal("Useful commands: /mclive autopilot get | /mclive explain <item_id> | /mclive upgrades status")
                .withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    /**
     * Builds three segments: a grey label, then green ON or red OFF, then the command in dark grey
     * after two spaces.
     */
    private Component toggleLine(String label, boolean enabled, String command) {
        return Component.literal(label + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(enabled ? "ON" : "OFF").withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED))
                .append(Component.literal("  " + command).withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Same layout as toggleLine, with the number in white and a dark grey explanation after it.
     */
    private Component metricLine(String label, int value, String description) {
        return Component.literal(label + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(String.valueOf(value)).withStyle(ChatFormatting.WHITE))
                .append(Component.literal("  " + description).withStyle(ChatFormatting.DARK_GRAY));
    }

    private String status(boolean enabled) {
        return enabled ? "ON" : "OFF";
    }

    /**
     * OFF is red, UPGRADES (5) and FULL (6) are gold, and levels 1 to 4 are green, so STOCK (3)
     * shows green.
     */
    private ChatFormatting autopilotColor() {
        if (autopilotLevel == AutopilotLevel.OFF) {
            return ChatFormatting.RED;
        }
        if (autopilotLevel.level() >= AutopilotLevel.UPGRADES.level()) {
            return ChatFormatting.GOLD;
        }
        return ChatFormatting.GREEN;
    }

    /**
     * Counts by iterating the building map's values, which gives the same number as their size.
     */
    private static int countBuildings(IColony colony) {
        int count = 0;
        for (IBuilding ignored : colony.getServerBuildingManager().getBuildings().values()) {
            count++;
        }
        return count;
    }

    /**
     * Gathers the tokens of the player and retrying resolvers into one set, so a token assigned to
     * both counts once, and skips a resolver that is null. Only active requests count as open.
     * Among those, a request counts as invalid when its toString text contains one of three marker
     * substrings. Any exception is logged and the counts reached so far are returned, e.g. 3 open
     * and 1 invalid if the fourth lookup throws.
     */
    private static RequestCounts countRequests(IColony colony) {
        int open = 0;
        int invalid = 0;
        try {
            // The manager is fetched inside the try, so a failure here is logged too rather than
            // thrown.
            final IRequestManager manager = colony.getRequestManager();
            final Set<IToken<?>> tokens = new HashSet<>();
            final IPlayerRequestResolver playerResolver = manager.getPlayerResolver();
            final IRetryingRequestResolver retryingResolver = manager.getRetryingRequestResolver();
            if (playerResolver != null) {
                tokens.addAll(playerResolver.getAllAssignedRequests());
            }
            if (retryingResolver != null) {
                tokens.addAll(retryingResolver.getAllAssignedRequests());
            }
            for (IToken<?> token : tokens) {
                final IRequest<?> request = manager.getRequestForToken(token);
                if (request != null && isActive(request)) {
                    open++;
                    final String text = request.toString();
                    if (text.contains("minecraft:air") || text.contains("result=null") || text.contains("Stack{stack=0")) {
                        invalid++;
                    }
                }
            }
        } catch (Exception e) {
            MinecoloniesLive.LOGGER.warn("Failed to build MCLive request health snapshot for colony {}", colony.getID(), e);
        }
        return new RequestCounts(open, invalid);
    }

    /**
     * Every RequestState other than cancelled, completed or overruled counts as active.
     */
    private static boolean isActive(IRequest<?> request) {
        return request.getState() != RequestState.CANCELLED
                && request.getState() != RequestState.COMPLETED
                && request.getState() != RequestState.OVERRULED;
    }

    /**
     * Carries both counts out of countRequests.
     */
    private record RequestCounts(int openRequests, int invalidRequests) {
    }
}
