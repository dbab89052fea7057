/*
 * Registers the dashboard channel and handles traffic in both directions on it. The server pushes
 * a freshly built snapshot through sendDashboard. The client handler passes that snapshot to a
 * client-only screen class, looked up by reflection. Button presses come back as action payloads.
 * The server checks each one against the sender's colony permissions, applies it to the stored
 * automation, upgrade or merchant data, and replies with a new snapshot so the screen shows the
 * resulting state.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * RegisterPayloadHandlersEvent fires on the mod event bus, so the subscriber must be attached to
 * MOD rather than the game bus.
 */
@EventBusSubscriber(modid = "minecolonieslive", bus = EventBusSubscriber.Bus.MOD)
public final class MCLiveNetwork
{
    /**
     * This version is sent during channel negotiation; change it whenever the byte layout of
     * either payload changes.
     */
    private static final String NETWORK_VERSION = "2";

    private MCLiveNetwork()
    {
    }

    @SubscribeEvent
    public static void registerPayloads(RegisterPayloadHandlersEvent event)
    {
        // optional() marks the channel as not required for a connection to succeed.
        final PayloadRegistrar registrar = event.registrar("minecolonieslive")
                .versioned(NETWORK_VERSION)
                .optional();

        // Snapshots flow only from server to client; action requests flow only from client to
        // server.
        registrar.playToClient(
                MCLiveDashboardPayload.TYPE,
                MCLiveDashboardPayload.STREAM_CODEC,
                MCLiveNetwork::handleDashboardSnapshot);

        registrar.playToServer(
                MCLiveDashboardActionPayload.TYPE,
                MCLiveDashboardActionPayload.STREAM_CODEC,
                MCLiveNetwork::handleDashboardAction);
    }

    /**
     * The snapshot is built at send time, so each call reflects the colony's current state.
     */
    public static void sendDashboard(ServerPlayer player, ServerLevel level, IColony colony)
    {
        PacketDistributor.sendToPlayer(player, MCLiveDashboardPayload.from(ColonyHealthSnapshot.build(level, colony)));
    }

    private static void handleDashboardSnapshot(MCLiveDashboardPayload payload, IPayloadContext context)
    {
        // enqueueWork moves the handling off the network thread onto the main thread before any
        // game state is touched.
        context.enqueueWork(() -> {
            // The dist check keeps the client-only screen code from being reached on a dedicated
            // server.
            if (FMLEnvironment.dist == Dist.CLIENT)
            {
                openDashboardOnClient(payload);
            }
        });
    }

    private static void handleDashboardAction(MCLiveDashboardActionPayload payload, IPayloadContext context)
    {
        context.enqueueWork(() -> {
            // An action from a context without a server player is dropped with no reply.
            if (!(context.player() instanceof ServerPlayer player))
            {
                return;
            }

            ServerLevel level = player.serverLevel();
            // The colony is looked up by id only among colonies in the player's current level, so
            // an id from another dimension yields null.
            IColony colony = IColonyManager.getInstance().getColonies(level).stream()
                    .filter(candidate -> candidate.getID() == payload.colonyId())
                    .findFirst()
                    .orElse(null);
            if (colony == null)
            {
                player.displayClientMessage(Component.literal("No colony found for McLife Book action.")
                        .withStyle(ChatFormatting.RED), true);
                return;
            }

            // A denied edit still gets a fresh snapshot, so the screen is redrawn from the
            // unchanged server state.
            if (!McLifeBookPermissions.canEdit(player, colony))
            {
                player.displayClientMessage(Component.literal("You do not have permission to change this colony.")
                        .withStyle(ChatFormatting.RED), true);
                sendDashboard(player, level, colony);
                return;
            }

            // The action is applied before the snapshot is built, so the reply already contains
            // the change.
            applyDashboardAction(level, colony, payload);
            sendDashboard(player, level, colony);
        });
    }

    private static void applyDashboardAction(ServerLevel level, IColony colony, MCLiveDashboardActionPayload payload)
    {
        // Each toggle reads the current value and stores its negation, so two identical presses,
        // including a duplicated packet, return the setting to where it started.
        ColonyAutomationSettings automation = ColonyAutomationSettings.get(level);
        int colonyId = colony.getID();
        switch (payload.action())
        {
            case "toggle_automation" -> automation.setEnabled(colonyId, !automation.settingsFor(colonyId).enabled());
            case "toggle_buffers" -> automation.setStockBuffersEnabled(colonyId, !automation.settingsFor(colonyId).stockBuffersEnabled());
            case "toggle_prediction" -> automation.setPredictionEnabled(colonyId, !automation.settingsFor(colonyId).predictionEnabled());
            case "toggle_upgrades" -> UpgradeAutomationData.get(level).setEnabled(colonyId, !UpgradeAutomationData.get(level).isEnabled(colonyId));
            case "set_autopilot" -> automation.setAutopilotLevel(colonyId, ColonyAutomationSettings.AutopilotLevel.byLevel(payload.value()));
            case "toggle_merchant" -> MerchantTradeData.get(level).toggleEnabled(colonyId);
            case "toggle_university_research" -> automation.setAutoUniversityResearch(colonyId, !automation.autoUniversityResearch(colonyId));
            case "merchant_visit" -> MerchantTradeSync.visitNow(level, colony);
            // An unknown action changes nothing and is only logged; the caller still sends a fresh
            // snapshot.
            default -> MinecoloniesLive.LOGGER.warn("Unknown MCLive dashboard action '{}' for colony {}", payload.action(), colonyId);
        }
    }

    /**
     * Loading the screen class by name keeps common code free of a compile-time link to client
     * classes. A failure is logged rather than thrown, so the packet handler does not crash.
     */
    private static void openDashboardOnClient(MCLiveDashboardPayload payload)
    {
        try
        {
            Class<?> clientClass = Class.forName("com.minecolonies.live.client.MCLiveClient");
            clientClass.getMethod("openDashboard", MCLiveDashboardPayload.class).invoke(null, payload);
        }
        catch (ReflectiveOperationException e)
        {
            MinecoloniesLive.LOGGER.error("Failed to open MCLive dashboard screen on client.", e);
        }
    }
}
