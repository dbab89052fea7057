// Stand-in for the host (MineColonies): world helpers.
package com.minecolonies.api.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class WorldUtil {
    private WorldUtil() {
    }

    public static boolean isBlockLoaded(Level level, BlockPos pos) {
        return level.hasChunkAt(pos);
    }
}
