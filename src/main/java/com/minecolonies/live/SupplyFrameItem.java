/*
 * Item that links a clicked container to the nearest colony as a supply chest, and changes or
 * removes that link on later uses. All registry changes happen on the server. A first use
 * registers the chest in COUNT_ONLY mode and consumes one frame outside creative mode. Using it
 * again on a registered chest flips the mode. Sneaking with the frame in the off hand unlinks the
 * chest and returns a frame.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class SupplyFrameItem extends Item
{
    public SupplyFrameItem(final Properties properties)
    {
        super(properties);
    }

    @Override
    public InteractionResult useOn(final UseOnContext context)
    {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        BlockPos pos = context.getClickedPos();
        // The client reports success without touching any state; the server-side call makes the
        // decision.
        if (level.isClientSide)
        {
            return InteractionResult.SUCCESS;
        }

        if (!(level instanceof ServerLevel serverLevel) || player == null)
        {
            return InteractionResult.PASS;
        }

        // Blocks without a container block entity are rejected before any colony lookup.
        if (!SupplyChestRegistry.isUsableContainer(level, pos))
        {
            player.displayClientMessage(Component.literal("Supply frames can only be linked to containers.").withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        IColonyManager colonyManager = IColonyManager.getInstance();
        // getClosestColony picks the nearest colony, so the link goes to that colony's id.
        IColony colony = colonyManager.getClosestColony(level, pos);
        if (colony == null)
        {
            player.displayClientMessage(Component.literal("No nearby colony found for this supply chest.").withStyle(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        SupplyChestRegistry registry = SupplyChestRegistry.get(serverLevel);
        boolean registeredAlready = registry.isRegistered(level.dimension(), pos, colony.getID());
        // Unlinking needs all three conditions: already registered, sneaking, and the frame held
        // in the off hand.
        if (registeredAlready && player.isShiftKeyDown() && context.getHand() == InteractionHand.OFF_HAND)
        {
            registry.toggleRegistration(level.dimension(), pos, colony.getID());
            giveFrameBack(player);
            player.displayClientMessage(Component.literal("Unregistered supply chest for colony #" + colony.getID() + ".").withStyle(ChatFormatting.YELLOW), true);
            return InteractionResult.CONSUME;
        }

        // A registered chest used any other way flips its mode, and no frame is consumed.
        if (registeredAlready)
        {
            SupplyChestRegistry.SupplyMode nextMode = registry.toggleMode(level.dimension(), pos, colony.getID());
            player.displayClientMessage(Component.literal("Supply chest mode set to " + modeLabel(nextMode) + " for colony #" + colony.getID() + ". Shift + offhand use unlinks it.")
                    .withStyle(ChatFormatting.GOLD), true);
            return InteractionResult.CONSUME;
        }

        boolean registered = registry.toggleRegistration(level.dimension(), pos, colony.getID());
        if (!registered)
        {
            return InteractionResult.FAIL;
        }

        // Creative players (instabuild) keep the frame; everyone else spends one item per new
        // link.
        if (!player.getAbilities().instabuild)
        {
            context.getItemInHand().shrink(1);
        }
        player.displayClientMessage(Component.literal("Registered supply chest for colony #" + colony.getID() + " in " + modeLabel(SupplyChestRegistry.SupplyMode.COUNT_ONLY) + " mode.")
                .withStyle(ChatFormatting.GREEN), true);
        return InteractionResult.CONSUME;
    }

    /**
     * Creative players get nothing back because nothing was taken from them. Other players receive
     * the frame in their inventory, or dropped at their position when the inventory has no room.
     */
    private static void giveFrameBack(final Player player)
    {
        if (player.getAbilities().instabuild)
        {
            return;
        }

        ItemStack frame = new ItemStack(ModItems.SUPPLY_FRAME.get());
        if (!player.getInventory().add(frame))
        {
            player.drop(frame, false);
        }
    }

    /**
     * Builds the mode text used in the chat messages, with a short note on what each mode does.
     */
    private static String modeLabel(final SupplyChestRegistry.SupplyMode mode)
    {
        return mode == SupplyChestRegistry.SupplyMode.IMPORT_TO_WAREHOUSE
                ? "IMPORT_TO_WAREHOUSE (moves items into warehouse)"
                : "COUNT_ONLY (counts as extra storage)";
    }
}
