/*
 * Implements an item that opens the colony dashboard when used. All work happens on the server: it
 * finds the closest colony, checks view permission, shows a notice if more than one colony centre
 * lies within 256 blocks, and then sends the dashboard snapshot. On the client it only reports
 * success, and the server's packet opens the screen.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class McLifeBookItem extends Item
{
    private static final int MULTI_COLONY_NOTICE_RADIUS = 256;

    public McLifeBookItem(Properties properties)
    {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand)
    {
        ItemStack stack = player.getItemInHand(hand);

        // sidedSuccess with true tells the client to play the hand swing, while the logical server
        // does the actual lookup.
        if (level.isClientSide)
        {
            return InteractionResultHolder.sidedSuccess(stack, true);
        }

        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer))
        {
            return InteractionResultHolder.pass(stack);
        }

        BlockPos playerPos = serverPlayer.blockPosition();
        IColony colony = IColonyManager.getInstance().getClosestColony(serverLevel, playerPos);
        // Once both sides are known to be server types, every outcome from here returns success,
        // even refusals, so the use always counts as handled.
        if (colony == null)
        {
            serverPlayer.displayClientMessage(Component.literal("No colony found nearby.")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.success(stack);
        }

        if (!McLifeBookPermissions.canView(serverPlayer, colony))
        {
            serverPlayer.displayClientMessage(Component.literal("You do not have permission to view this colony.")
                    .withStyle(ChatFormatting.RED), true);
            return InteractionResultHolder.success(stack);
        }

        List<IColony> nearby = nearbyColonies(serverLevel, playerPos);
        // This is only a notice: the closest colony from getClosestColony is opened regardless.
        if (nearby.size() > 1)
        {
            serverPlayer.displayClientMessage(Component.literal("Multiple colonies nearby. Opening closest: #"
                    + colony.getID() + " " + colony.getName() + ".")
                    .withStyle(ChatFormatting.YELLOW), true);
        }

        MCLiveNetwork.sendDashboard(serverPlayer, serverLevel, colony);
        return InteractionResultHolder.success(stack);
    }

    private static List<IColony> nearbyColonies(ServerLevel level, BlockPos pos)
    {
        // 256 * 256 = 65536 fits easily in an int before widening. Comparing squared distances
        // avoids a square root, and distSqr uses all three axes, so the area checked is a sphere
        // around each colony centre.
        final long radiusSq = MULTI_COLONY_NOTICE_RADIUS * MULTI_COLONY_NOTICE_RADIUS;
        return IColonyManager.getInstance().getColonies(level).stream()
                .filter(colony -> colony.getCenter().distSqr(pos) <= radiusSq)
                .sorted(Comparator.comparingDouble(colony -> colony.getCenter().distSqr(pos)))
                .toList();
    }
}
