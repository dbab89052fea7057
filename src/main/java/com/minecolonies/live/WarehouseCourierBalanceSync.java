/*
 * Periodically moves couriers between a colony's warehouses so that a built warehouse with no
 * courier gets one from a warehouse holding two or more, or, failing that, so the gap between the
 * most and least staffed warehouses shrinks by one courier. A server tick handler gates work to
 * every 20th tick, checks per-colony automation flags, and staggers colonies so each is balanced
 * once per 400 ticks in its own slot. balanceColony gathers eligible warehouses, tries the
 * empty-warehouse fill first, and runs the skew pass only when that moved nothing. Both passes end
 * in moveOneCourier, which moves at most one courier per call and restores the donor's assignment
 * if the recipient refuses.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.core.colony.buildings.modules.CourierAssignmentModule;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Keeps multiple {@link BuildingWareHouse} buildings from ending up with <strong>zero</strong> couriers assigned
 * when another warehouse has ≥2. Also levels out obvious skew (e.g. 2 vs 0) by moving one courier at a time.
 */
@EventBusSubscriber(modid = "minecolonieslive")
public final class WarehouseCourierBalanceSync {
  /**
   * A multiple of 20, so every phase lands on a tick that passes the 20-tick gate; 400 / 20 gives
   * 20 stagger slots.
   */
  private static final int INTERVAL_TICKS = 400;

  private WarehouseCourierBalanceSync() {
  }

  @SubscribeEvent
  public static void onServerTick(final ServerTickEvent.Post event) {
    long tick = event.getServer().getTickCount();
    // Skips 19 of every 20 ticks before any settings or colony lookup.
    if (tick % 20L != 0L) {
      return;
    }

    // Settings come from the overworld once per tick and are then applied to colonies in every
    // level.
    ColonyAutomationSettings settings = ColonyAutomationSettings.get(event.getServer().overworld());
    IColonyManager manager = IColonyManager.getInstance();

    for (ServerLevel level : event.getServer().getAllLevels()) {
      for (IColony colony : manager.getColonies(level)) {
        // A colony needs both its master enable flag and its courier-rebalance flag set.
        if (!settings.isEnabled(colony.getID()) || !settings.autoCourierRebalance(colony.getID())) {
          continue;
        }
        // Stagger colonies over the interval's 20-tick slots, the only ticks that pass the early exit.
        int phase = Math.floorMod(colony.getID() * 31, INTERVAL_TICKS / 20) * 20;
        // Example: colony ID 3 gives 93 floorMod 20 = 13, phase 260, so it balances only when tick
        // % 400 == 260; floorMod keeps negative or overflowed products in 0..19.
        if (tick % INTERVAL_TICKS != phase) {
          continue;
        }
        balanceColony(colony);
      }
    }
  }

  /**
   * Single pass: fills a warehouse without couriers, or otherwise equalizes skew.
   *
   * @param colony server colony
   * @return number of couriers moved (0 or 1 per pass)
   */
  public static int balanceColony(final IColony colony) {
    final List<BuildingWareHouse> warehouses = new ArrayList<>();
    for (final IBuilding building : colony.getServerBuildingManager().getBuildings().values()) {
      // Only warehouses that can take citizen assignments are considered donors or recipients.
      if (building instanceof BuildingWareHouse warehouse && warehouse.canAssignCitizens()) {
        warehouses.add(warehouse);
      }
    }
    // With fewer than two warehouses there is no donor/recipient pair.
    if (warehouses.size() < 2) {
      return 0;
    }

    // If an empty warehouse exists but no warehouse has two couriers to spare, this returns 0 and
    // the skew pass still runs.
    int movedToEmpty = tryFillWarehousesWithNoCouriers(colony, warehouses);
    if (movedToEmpty > 0) {
      return movedToEmpty;
    }

    return tryEqualizeCourierSkew(colony, warehouses);
  }

  private static int tryFillWarehousesWithNoCouriers(final IColony colony, final List<BuildingWareHouse> warehouses) {
    final List<BuildingWareHouse> needCourier = new ArrayList<>();
    for (final BuildingWareHouse warehouse : warehouses) {
      final CourierAssignmentModule module = warehouse.getFirstModuleOccurance(CourierAssignmentModule.class);
      // Unbuilt warehouses (level 0) and ones without a courier module are never filled here.
      if (module != null && warehouse.getBuildingLevel() > 0 && module.getAssignedCitizen().isEmpty()) {
        needCourier.add(warehouse);
      }
    }
    if (needCourier.isEmpty()) {
      return 0;
    }
    // Sorting by packed position makes the same empty warehouse win on every pass rather than
    // depending on map order.
    needCourier.sort(Comparator.comparingLong(w -> w.getPosition().asLong()));

    // Requiring at least two couriers keeps the donor from becoming empty itself; among those, the
    // one with the most couriers gives. Example: counts 3, 0, 1 become 2, 1, 1.
    final BuildingWareHouse donor = warehouses.stream()
      .filter(w -> {
        final CourierAssignmentModule m = w.getFirstModuleOccurance(CourierAssignmentModule.class);
        return m != null && m.getAssignedCitizen().size() >= 2;
      })
      .max(Comparator.comparingInt(WarehouseCourierBalanceSync::courierCount))
      .orElse(null);
    if (donor == null) {
      return 0;
    }
    return moveOneCourier(colony, donor, needCourier.get(0), "empty-warehouse");
  }

  private static int tryEqualizeCourierSkew(final IColony colony, final List<BuildingWareHouse> warehouses) {
    // Minimum and maximum are taken over built warehouses only; MAX_VALUE survives only when none
    // is built.
    int minCount = Integer.MAX_VALUE;
    int maxCount = 0;
    for (final BuildingWareHouse warehouse : warehouses) {
      final int n = courierCount(warehouse);
      if (warehouse.getBuildingLevel() <= 0) {
        continue;
      }
      minCount = Math.min(minCount, n);
      maxCount = Math.max(maxCount, n);
    }
    // A spread under 2 would just swap which warehouse is short: 3 vs 2 stays, while 2 vs 0
    // becomes 1 vs 1.
    if (minCount == Integer.MAX_VALUE || maxCount - minCount < 2) {
      return 0;
    }
    // Copied into final locals so the stream lambdas below can read them.
    final int minCouriers = minCount;
    final int maxCouriers = maxCount;

    // Among warehouses at the minimum, the lowest packed position that still has room wins; full
    // ones are passed over in that order.
    final BuildingWareHouse recipient = warehouses.stream()
      .filter(w -> w.getBuildingLevel() > 0 && courierCount(w) == minCouriers)
      .sorted(Comparator.comparingLong(w -> w.getPosition().asLong()))
      .filter(WarehouseCourierBalanceSync::canAcceptAnotherCourier)
      .findFirst()
      .orElse(null);
    if (recipient == null) {
      return 0;
    }

    // The donor is the highest packed position at the maximum count, which keeps the choice
    // repeatable from pass to pass.
    final BuildingWareHouse donor = warehouses.stream()
      .filter(w -> w.getBuildingLevel() > 0 && courierCount(w) == maxCouriers && courierCount(w) >= 2)
      .max(Comparator.comparingLong(w -> w.getPosition().asLong()))
      .orElse(null);
    if (donor == null || donor.getPosition().equals(recipient.getPosition())) {
      return 0;
    }
    return moveOneCourier(colony, donor, recipient, "equalize-skew");
  }

  private static boolean canAcceptAnotherCourier(final BuildingWareHouse warehouse) {
    // A warehouse without a courier module is treated as unable to take more.
    final CourierAssignmentModule module = warehouse.getFirstModuleOccurance(CourierAssignmentModule.class);
    return module != null && !module.isFull();
  }

  private static int courierCount(final BuildingWareHouse warehouse) {
    final CourierAssignmentModule module = warehouse.getFirstModuleOccurance(CourierAssignmentModule.class);
    // A missing module counts as zero couriers.
    return module == null ? 0 : module.getAssignedCitizen().size();
  }

  private static int moveOneCourier(final IColony colony, final BuildingWareHouse donor, final BuildingWareHouse recipient, final String reason) {
    final CourierAssignmentModule donorModule = donor.getFirstModuleOccurance(CourierAssignmentModule.class);
    final CourierAssignmentModule recipientModule = recipient.getFirstModuleOccurance(CourierAssignmentModule.class);
    // Rechecked here because both passes call this after choosing warehouses from separately read
    // counts.
    if (donorModule == null || recipientModule == null || donorModule.getAssignedCitizen().isEmpty() || recipientModule.isFull()) {
      return 0;
    }

    // The first courier in the donor's assignment list is the one moved.
    final ICitizenData toMove = donorModule.getAssignedCitizen().get(0);
    if (!donorModule.removeCitizen(toMove)) {
      return 0;
    }
    // Removal happens before assignment; if the recipient rejects, the courier is reassigned to
    // the donor so it is not left unassigned.
    if (!recipientModule.assignCitizen(toMove)) {
      donorModule.assignCitizen(toMove);
      return 0;
    }

    // Both the citizen and the colony are flagged as changed so the new assignment is saved.
    toMove.markDirty(0);
    colony.markDirty();
    MinecoloniesLive.LOGGER.info(
      "MCLive: moved courier {} from warehouse at {} to warehouse at {} in colony {} ({})",
      toMove.getId(),
      donor.getPosition(),
      recipient.getPosition(),
      colony.getID(),
      reason);
    return 1;
  }
}
