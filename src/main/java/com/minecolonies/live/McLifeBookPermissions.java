/*
 * Decides who may use the dashboard. Players with permission level 2 or higher may always view and
 * edit. Other players need ACCESS_HUTS to view and MANAGE_HUTS to edit. With a null colony, only
 * those level-2 players pass.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.permissions.Action;

import net.minecraft.server.level.ServerPlayer;

public final class McLifeBookPermissions
{
    private McLifeBookPermissions()
    {
    }

    public static boolean canView(ServerPlayer player, IColony colony)
    {
        return player.hasPermissions(2)
                || (colony != null && colony.getPermissions().hasPermission(player, Action.ACCESS_HUTS));
    }

    public static boolean canEdit(ServerPlayer player, IColony colony)
    {
        return player.hasPermissions(2)
                || (colony != null && colony.getPermissions().hasPermission(player, Action.MANAGE_HUTS));
    }
}
