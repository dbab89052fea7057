/*
 * Opens the colony dashboard screen from a received payload, or, when a dashboard for the same
 * colony is already open, feeds it the new snapshot instead of replacing the screen.
 */
package com.minecolonies.live.client;

import com.minecolonies.live.MCLiveDashboardPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MCLiveClient {
  private MCLiveClient() {
  }

  public static void openDashboard(final MCLiveDashboardPayload payload) {
    Minecraft minecraft = Minecraft.getInstance();
    // A dashboard open for a different colony, or any other screen, is replaced by a new
    // dashboard.
    if (minecraft.screen instanceof MCLiveDashboardScreen open && open.isDashboardForColony(payload.colonyId())) {
      open.applyUpdatedSnapshot(payload);
      return;
    }
    minecraft.setScreen(new MCLiveDashboardScreen(payload));
  }
}
