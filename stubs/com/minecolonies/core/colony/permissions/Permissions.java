// Stand-in for the host (MineColonies): a colony's owner and the rank of each player; everyone else
// is neutral.
package com.minecolonies.core.colony.permissions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.minecolonies.api.colony.permissions.Action;
import com.minecolonies.api.colony.permissions.Rank;

import net.minecraft.world.entity.player.Player;

public class Permissions {
    private final Map<UUID, Rank> ranks = new HashMap<>();
    private UUID owner;
    private String ownerName;

    public void setOwner(Player player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        ranks.put(owner, Rank.OWNER);
    }

    public void setPlayerRank(UUID player, Rank rank) {
        ranks.put(player, rank);
    }

    public UUID getOwner() {
        return owner;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public Rank getRank(Player player) {
        return ranks.getOrDefault(player.getUUID(), Rank.NEUTRAL);
    }

    public boolean hasPermission(Player player, Action action) {
        return getRank(player).allows(action);
    }
}
