/*
 * Carries a dashboard action as a colony id, an action name and an integer value, under the
 * minecolonieslive:dashboard_action type id. Its stream codec writes and reads the three fields in
 * one fixed order.
 */
package com.minecolonies.live;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

public record MCLiveDashboardActionPayload(int colonyId, String action, int value) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MCLiveDashboardActionPayload> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("minecolonieslive", "dashboard_action")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, MCLiveDashboardActionPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> write(buf, payload),
            MCLiveDashboardActionPayload::read
    );

    /**
     * The order must match read: varint, UTF string, varint. Changing one side alone misreads
     * every later field.
     */
    private static void write(RegistryFriendlyByteBuf buf, MCLiveDashboardActionPayload payload) {
        buf.writeVarInt(payload.colonyId);
        buf.writeUtf(payload.action);
        buf.writeVarInt(payload.value);
    }

    private static MCLiveDashboardActionPayload read(RegistryFriendlyByteBuf buf) {
        // Java evaluates constructor arguments left to right, so the reads follow the wire order.
        return new MCLiveDashboardActionPayload(buf.readVarInt(), buf.readUtf(), buf.readVarInt());
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
