/*
 * Carries a read-only snapshot of one colony's automation and health state from server to client
 * as a custom network payload. from copies a ColonyHealthSnapshot field by field and flattens the
 * autopilot level into its number, key and description. STREAM_CODEC then encodes the record with
 * write and rebuilds it with read. The buffer carries no field names, so write and read must
 * handle the fields in exactly the same order and with the same encodings. The warnings list goes
 * last, prefixed by its size.
 */
package com.minecolonies.live;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record MCLiveDashboardPayload(
        int colonyId,
        String colonyName,
        int autopilotLevel,
        String autopilotKey,
        String autopilotDescription,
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
        List<String> warnings) implements CustomPacketPayload
{
    /**
     * The registrar in MCLiveNetwork pairs this id with STREAM_CODEC and the client handler, so
     * the id is what routes an incoming packet to this decoder.
     */
    public static final Type<MCLiveDashboardPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("minecolonieslive", "dashboard_snapshot"));

    /**
     * StreamCodec.of takes the encoder first and the decoder second, matching write and read
     * below.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MCLiveDashboardPayload> STREAM_CODEC =
            StreamCodec.of(MCLiveDashboardPayload::write, MCLiveDashboardPayload::read);

    /**
     * The snapshot's warnings list is passed in as is, because the record has no compact
     * constructor that copies it; only read builds its own list.
     */
    public static MCLiveDashboardPayload from(ColonyHealthSnapshot snapshot)
    {
        return new MCLiveDashboardPayload(
                snapshot.colonyId(),
                snapshot.colonyName(),
                snapshot.autopilotLevel().level(),
                snapshot.autopilotLevel().key(),
                snapshot.autopilotLevel().description(),
                snapshot.automationEnabled(),
                snapshot.stockBuffersEnabled(),
                snapshot.predictionEnabled(),
                snapshot.upgradesEnabled(),
                snapshot.autoUniversityResearch(),
                snapshot.citizens(),
                snapshot.buildings(),
                snapshot.supplyFrames(),
                snapshot.openRequests(),
                snapshot.invalidRequests(),
                snapshot.workOrders(),
                snapshot.upgradeTasks(),
                snapshot.merchantStatus(),
                snapshot.merchantEnabled(),
                snapshot.merchantCredits(),
                snapshot.merchantNextVisitTicks(),
                snapshot.warnings());
    }

    private static void write(RegistryFriendlyByteBuf buffer, MCLiveDashboardPayload payload)
    {
        // Ids and counts go out as VarInts: a value from 0 to 127 takes one byte, while a negative
        // int always takes five.
        buffer.writeVarInt(payload.colonyId);
        // writeUtf with no limit argument uses the default maximum of 32767 characters and throws
        // on longer strings.
        buffer.writeUtf(payload.colonyName);
        buffer.writeVarInt(payload.autopilotLevel);
        buffer.writeUtf(payload.autopilotKey);
        buffer.writeUtf(payload.autopilotDescription);
        buffer.writeBoolean(payload.automationEnabled);
        buffer.writeBoolean(payload.stockBuffersEnabled);
        buffer.writeBoolean(payload.predictionEnabled);
        buffer.writeBoolean(payload.upgradesEnabled);
        buffer.writeBoolean(payload.autoUniversityResearch);
        buffer.writeVarInt(payload.citizens);
        buffer.writeVarInt(payload.buildings);
        buffer.writeVarInt(payload.supplyFrames);
        buffer.writeVarInt(payload.openRequests);
        buffer.writeVarInt(payload.invalidRequests);
        buffer.writeVarInt(payload.workOrders);
        buffer.writeVarInt(payload.upgradeTasks);
        buffer.writeUtf(payload.merchantStatus);
        buffer.writeBoolean(payload.merchantEnabled);
        buffer.writeVarInt(payload.merchantCredits);
        // The tick countdown is a long, so it uses a VarLong; for example, 24000 ticks encodes in
        // three bytes, since it lies between 2^14 and 2^21.
        buffer.writeVarLong(payload.merchantNextVisitTicks);
        // The size prefix tells read how many strings follow; two warnings write 2 and then the
        // two strings.
        buffer.writeVarInt(payload.warnings.size());
        for (String warning : payload.warnings)
        {
            buffer.writeUtf(warning);
        }
    }

    /**
     * Every read must mirror the write call at the same position. Reading one field too many or
     * too few shifts every later value and misreads the rest of the buffer.
     */
    private static MCLiveDashboardPayload read(RegistryFriendlyByteBuf buffer)
    {
        int colonyId = buffer.readVarInt();
        String colonyName = buffer.readUtf();
        // The level number, key and description stay separate values here, so the client never
        // needs to rebuild an AutopilotLevel.
        int level = buffer.readVarInt();
        String key = buffer.readUtf();
        String description = buffer.readUtf();
        boolean automation = buffer.readBoolean();
        boolean buffers = buffer.readBoolean();
        boolean prediction = buffer.readBoolean();
        boolean upgrades = buffer.readBoolean();
        boolean universityResearch = buffer.readBoolean();
        int citizens = buffer.readVarInt();
        int buildings = buffer.readVarInt();
        int supplyFrames = buffer.readVarInt();
        int openRequests = buffer.readVarInt();
        int invalidRequests = buffer.readVarInt();
        int workOrders = buffer.readVarInt();
        int upgradeTasks = buffer.readVarInt();
        String merchantStatus = buffer.readUtf();
        boolean merchantEnabled = buffer.readBoolean();
        int merchantCredits = buffer.readVarInt();
        long merchantNextVisitTicks = buffer.readVarLong();
        // The count comes straight from the buffer; zero yields an empty list.
        int warningCount = buffer.readVarInt();
        List<String> warnings = new ArrayList<>();
        for (int i = 0; i < warningCount; i++)
        {
            warnings.add(buffer.readUtf());
        }

        // List.copyOf makes the decoded warnings list unmodifiable.
        return new MCLiveDashboardPayload(colonyId, colonyName, level, key, description, automation,
                buffers, prediction, upgrades, universityResearch, citizens, buildings,
                supplyFrames, openRequests, invalidRequests, workOrders, upgradeTasks,
                merchantStatus, merchantEnabled, merchantCredits, merchantNextVisitTicks, List.copyOf(warnings));
    }

    /**
     * Returning the shared TYPE lets the network layer dispatch this payload to the handler
     * registered for it.
     */
    @NotNull
    @Override
    public Type<? extends CustomPacketPayload> type()
    {
        return TYPE;
    }
}
