/*
 * Drives upgrade automation from the server tick: every 20 ticks it walks each level's colonies,
 * and each enabled colony is synced once per 600-tick cycle at an offset derived from its id. A
 * sync runs three steps in order: reconcileTasks updates stored tasks from live building and
 * work-order state, planUpgrades adds QUEUED tasks for buildings that can go one level higher, and
 * dispatchAvailable turns QUEUED tasks into claimed upgrade work orders for idle builders.
 * refreshNow runs the same steps at once and ignores the dispatch cooldown. statusLines reports
 * the same figures as text without changing any task.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.IColony;
import com.minecolonies.api.colony.IColonyManager;
import com.minecolonies.api.colony.buildings.IBuilding;
import com.minecolonies.api.colony.buildings.ICommonBuilding;
import com.minecolonies.api.colony.workorders.IServerWorkOrder;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import com.minecolonies.core.colony.buildings.AbstractBuildingStructureBuilder;
import com.minecolonies.core.colony.buildings.modules.BuildingModules;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingBuilder;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "minecolonieslive")
public final class UpgradeAutomationSync {
    /**
     * 600 ticks, 30 seconds at the standard 20 ticks per second.
     */
    private static final int SYNC_INTERVAL_TICKS = 20 * 30;
    private static final int SCHEDULER_SLICE_TICKS = 20;
    /**
     * 200 ticks between successful dispatch rounds for one colony unless forced.
     */
    private static final int DISPATCH_COOLDOWN_TICKS = 10 * 20;
    /**
     * Caps new tasks per sync so a large backlog is planned a few at a time.
     */
    private static final int MAX_ENQUEUE_PER_SYNC = 3;
    /**
     * A task becomes FAILED on its third failed attempt.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * 24,000 ticks, 20 minutes, before a RUNNING task whose work order still exists is retried.
     */
    private static final int RUNNING_TIMEOUT_TICKS = 20 * 60 * 20;

    private UpgradeAutomationSync() {
    }

    @SubscribeEvent
    public static void onServerTick(final ServerTickEvent.Post event) {
        final long gameTick = event.getServer().getTickCount();
        // Offsets from colonyScheduleOffset are multiples of 20, so each colony's sync tick is
        // always one of the ticks that pass this test.
        if (gameTick % SCHEDULER_SLICE_TICKS != 0) {
            return;
        }

        final IColonyManager colonyManager = IColonyManager.getInstance();
        for (final ServerLevel level : event.getServer().getAllLevels()) {
            // get returns the overworld instance, so this is the same object for every level;
            // colonies are still visited only through the level that lists them.
            final UpgradeAutomationData data = UpgradeAutomationData.get(level);
            for (final IColony colony : colonyManager.getColonies(level)) {
                // isEnabled adds an empty state entry for a colony seen for the first time.
                if (!data.isEnabled(colony.getID())) {
                    continue;
                }
                if (gameTick % SYNC_INTERVAL_TICKS == colonyScheduleOffset(colony.getID())) {
                    syncColony(level, colony, data, gameTick);
                }
            }
        }
    }

    // Spreads colonies over the sync interval so they are not all processed in the same tick.
    private static int colonyScheduleOffset(final int colonyId) {
        // Example: colony 3 gives 3 * 20 = 60, mod 600 = 60, so it syncs at ticks 60, 660, 1260;
        // ids 30 apart such as 0 and 30 share an offset, and floorMod keeps negative ids within 0
        // to 599.
        return Math.floorMod(colonyId * SCHEDULER_SLICE_TICKS, SYNC_INTERVAL_TICKS);
    }

    private static void syncColony(final ServerLevel level,
                                   final IColony colony,
                                   final UpgradeAutomationData data,
                                   final long gameTick) {
        // Reconciling first finishes or frees tasks so planning sees current states, and dispatch
        // then sees any task queued by planning.
        reconcileTasks(colony, data, gameTick);
        planUpgrades(colony, data, gameTick);
        dispatchAvailable(colony, data, gameTick, false);
    }

    /**
     * Runs a full sync at once, outside the tick schedule and regardless of the enabled flag, with
     * the dispatch cooldown bypassed.
     */
    public static void refreshNow(final ServerLevel level, final IColony colony) {
        final UpgradeAutomationData data = UpgradeAutomationData.get(level);
        final long gameTick = level.getServer().getTickCount();
        reconcileTasks(colony, data, gameTick);
        planUpgrades(colony, data, gameTick);
        dispatchAvailable(colony, data, gameTick, true);
    }

    /**
     * Checks each task in a fixed order: a vanished building cancels it, a building already at or
     * past the target level completes it whatever its previous state, a RUNNING task is retried
     * when its order is gone or past the timeout, and a WAITING task returns to QUEUED once the
     * building has no pending construction and no building work order.
     */
    private static void reconcileTasks(final IColony colony, final UpgradeAutomationData data, final long gameTick) {
        boolean changed = false;
        for (final UpgradeAutomationData.UpgradeTask task : data.stateFor(colony.getID()).tasks()) {
            final IBuilding target = colony.getServerBuildingManager().getBuilding(task.buildingPos());
            if (target == null) {
                task.state = UpgradeAutomationData.UpgradeTaskState.CANCELLED;
                task.failureReason = "target building removed";
                changed = true;
                continue;
            }

            if (target.getBuildingLevel() >= task.targetLevel) {
                task.state = UpgradeAutomationData.UpgradeTaskState.COMPLETED;
                task.failureReason = "";
                changed = true;
                continue;
            }

            if (task.state == UpgradeAutomationData.UpgradeTaskState.RUNNING) {
                // A workOrderId of 0 means no linked order, so the lookup is skipped and the task
                // counts as having lost its order.
                final IServerWorkOrder workOrder = task.workOrderId == 0 ? null : colony.getWorkManager().getWorkOrder(task.workOrderId);
                if (workOrder == null) {
                    retryOrFail(task, "work order disappeared");
                    changed = true;
                } else if (gameTick - task.lastAttemptTick > RUNNING_TIMEOUT_TICKS) {
                    retryOrFail(task, "work order timed out");
                    changed = true;
                }
                // A RUNNING task with a live order inside the timeout is left unchanged.
                continue;
            }

            if (task.state == UpgradeAutomationData.UpgradeTaskState.WAITING && !target.isPendingConstruction() && !hasBuildingWorkOrder(colony, target.getPosition())) {
                task.state = UpgradeAutomationData.UpgradeTaskState.QUEUED;
                task.failureReason = "";
                changed = true;
            }
        }
        if (changed) {
            data.setDirty();
        }
    }

    /**
     * Drops the builder and work-order link and counts the attempt: attempts 1 and 2 requeue the
     * task, attempt 3 marks it FAILED. Callers mark the data dirty.
     */
    private static void retryOrFail(final UpgradeAutomationData.UpgradeTask task, final String reason) {
        task.attempts++;
        task.workOrderId = 0;
        task.builderPos = null;
        task.failureReason = reason;
        task.state = task.attempts >= MAX_ATTEMPTS
                ? UpgradeAutomationData.UpgradeTaskState.FAILED
                : UpgradeAutomationData.UpgradeTaskState.QUEUED;
    }

    /**
     * Nothing is planned without a staffed builder hut, because the cap is the highest such hut's
     * level.
     */
    private static void planUpgrades(final IColony colony, final UpgradeAutomationData data, final long gameTick) {
        final int builderCap = maxBuilderLevel(colony);
        if (builderCap <= 0) {
            return;
        }

        int enqueued = 0;
        // Sorted by priority weight, highest first, then lower building level, then packed
        // position, so the enqueue cap favours critical and low-level buildings.
        final List<IBuilding> candidates = colony.getServerBuildingManager().getBuildings().values().stream()
                .filter(building -> shouldPlan(colony, data, building, builderCap))
                .sorted(Comparator
                        .comparingInt((IBuilding building) -> priorityFor(building).weight)
                        .reversed()
                        .thenComparingInt(ICommonBuilding::getBuildingLevel)
                        .thenComparing(building -> building.getPosition().asLong()))
                .toList();

        for (final IBuilding building : candidates) {
            if (enqueued >= MAX_ENQUEUE_PER_SYNC) {
                break;
            }
            // Plans one level above the current one; a later sync can plan the following level
            // once the building has reached this one, as that gives a new task id.
            final int targetLevel = building.getBuildingLevel() + 1;
            final String taskId = UpgradeAutomationData.taskId(colony.getID(), building.getPosition(), targetLevel);
            // shouldPlan lets a CANCELLED or FAILED task with this id through, so upsertTask
            // replaces it with a fresh QUEUED task with zero attempts.
            data.upsertTask(colony.getID(), new UpgradeAutomationData.UpgradeTask(
                    taskId,
                    building.getPosition(),
                    building.getBuildingLevel(),
                    targetLevel,
                    priorityFor(building),
                    gameTick
            ));
            enqueued++;
        }
    }

    /**
     * Requires a built building (level above 0) strictly below the builder cap and below its own
     * maximum, with no pending construction and no building work order at its position. Example:
     * with cap 3, a level-2 building qualifies for level 3 and a level-3 one does not.
     */
    private static boolean shouldPlan(final IColony colony,
                                      final UpgradeAutomationData data,
                                      final IBuilding building,
                                      final int builderCap) {
        if (building.getBuildingLevel() <= 0 || building.getBuildingLevel() >= builderCap) {
            return false;
        }
        if (building.getBuildingLevel() >= building.getMaxBuildingLevel()) {
            return false;
        }
        if (building.isPendingConstruction() || hasBuildingWorkOrder(colony, building.getPosition())) {
            return false;
        }

        final int targetLevel = building.getBuildingLevel() + 1;
        final String taskId = UpgradeAutomationData.taskId(colony.getID(), building.getPosition(), targetLevel);
        // Any task with this id blocks re-planning unless it is CANCELLED or FAILED. A COMPLETED
        // task keeps blocking until removeFinishedTasks purges it.
        return data.stateFor(colony.getID()).tasks().stream()
                .noneMatch(task -> task.taskId.equals(taskId)
                        && task.state() != UpgradeAutomationData.UpgradeTaskState.CANCELLED
                        && task.state() != UpgradeAutomationData.UpgradeTaskState.FAILED);
    }

    private static void dispatchAvailable(final IColony colony,
                                          final UpgradeAutomationData data,
                                          final long gameTick,
                                          final boolean force) {
        final UpgradeAutomationData.ColonyUpgradeState state = data.stateFor(colony.getID());
        // The cooldown applies only after a first dispatch; e.g. a dispatch at tick 1000 blocks
        // unforced rounds until tick 1200.
        if (!force && state.lastDispatchTick > 0 && gameTick - state.lastDispatchTick < DISPATCH_COOLDOWN_TICKS) {
            return;
        }

        // Without an idle builder no task changes state here, so QUEUED tasks keep waiting.
        final List<IBuilding> idleBuilders = idleBuilders(colony);
        if (idleBuilders.isEmpty()) {
            return;
        }

        // Positions of builders given an order in this pass, so the idle list, computed once per
        // call, does not hand one builder two orders.
        final Set<BlockPos> reservedBuilders = new HashSet<>();
        int dispatched = 0;
        for (final UpgradeAutomationData.UpgradeTask task : dispatchableTasks(data, colony.getID())) {
            // At most one successful dispatch per idle builder; failed attempts do not count
            // toward the limit.
            if (dispatched >= idleBuilders.size()) {
                break;
            }
            if (dispatchTask(colony, data, task, idleBuilders, reservedBuilders, gameTick)) {
                dispatched++;
                // The cooldown stamp moves only on success, so a round that dispatches nothing
                // does not delay the next one.
                state.lastDispatchTick = gameTick;
            }
        }
        if (dispatched > 0) {
            data.setDirty();
        }
    }

    /**
     * Rechecks the target, then picks a builder, creates an UPGRADE work order claimed by that
     * builder with the task's priority weight, and records the link. Returns true only when an
     * order was accepted; a missing target cancels the task, an existing order or no suitable
     * builder moves it to WAITING, and an unresolvable or rejected order goes through retryOrFail.
     */
    private static boolean dispatchTask(final IColony colony,
                                        final UpgradeAutomationData data,
                                        final UpgradeAutomationData.UpgradeTask task,
                                        final List<IBuilding> idleBuilders,
                                        final Set<BlockPos> reservedBuilders,
                                        final long gameTick) {
        final IBuilding target = colony.getServerBuildingManager().getBuilding(task.buildingPos());
        if (target == null) {
            task.state = UpgradeAutomationData.UpgradeTaskState.CANCELLED;
            task.failureReason = "target building removed";
            data.setDirty();
            return false;
        }
        if (target.isPendingConstruction() || hasBuildingWorkOrder(colony, target.getPosition())) {
            task.state = UpgradeAutomationData.UpgradeTaskState.WAITING;
            task.failureReason = "building already has work order";
            data.setDirty();
            return false;
        }

        final IBuilding builder = selectIdleBuilder(idleBuilders, reservedBuilders, target, task.targetLevel);
        if (builder == null) {
            task.state = UpgradeAutomationData.UpgradeTaskState.WAITING;
            task.failureReason = "no idle builder can handle target level";
            data.setDirty();
            return false;
        }

        final WorkOrderBuilding workOrder = WorkOrderBuilding.create(WorkOrderType.UPGRADE, target);
        // Only when both checks fail does the task count a failed attempt: the target reports this
        // level cannot be built by a builder and the order reports it cannot be resolved in this
        // colony.
        if (!target.canBeBuiltByBuilder(workOrder.getTargetLevel()) && !workOrder.canBeResolved(colony, workOrder.getTargetLevel())) {
            retryOrFail(task, "no builder can resolve target level");
            data.setDirty();
            return false;
        }
        workOrder.setClaimedBy(builder.getPosition());
        workOrder.setPriority(task.priority.weight);
        colony.getWorkManager().addWorkOrder(workOrder, false);
        // An ID of 0 after addWorkOrder is taken as rejection, matching the 0 used for no linked
        // order.
        if (workOrder.getID() == 0) {
            retryOrFail(task, "work manager rejected work order");
            data.setDirty();
            return false;
        }

        // Reserving before returning makes later tasks in the same pass choose another builder.
        reservedBuilders.add(builder.getPosition());
        task.builderPos = builder.getPosition();
        task.workOrderId = workOrder.getID();
        task.lastAttemptTick = gameTick;
        task.state = UpgradeAutomationData.UpgradeTaskState.RUNNING;
        task.failureReason = "";
        data.setDirty();
        return true;
    }

    /**
     * Keeps unreserved builders that have at least the target level, are the target building
     * itself, or pass because the target reports it can be built by a builder at that level, which
     * admits every builder; among them it picks the one nearest the target by squared distance.
     */
    private static @Nullable IBuilding selectIdleBuilder(final List<IBuilding> idleBuilders,
                                                         final Set<BlockPos> reservedBuilders,
                                                         final IBuilding target,
                                                         final int targetLevel) {
        return idleBuilders.stream()
                .filter(building -> !reservedBuilders.contains(building.getPosition()))
                .filter(building -> building.getBuildingLevel() >= targetLevel
                        || building.getPosition().equals(target.getPosition())
                        || target.canBeBuiltByBuilder(targetLevel))
                .min(Comparator.comparingDouble(building -> building.getPosition().distSqr(target.getPosition())))
                .orElse(null);
    }

    /**
     * Idle means a builder hut with at least one assigned citizen and, for structure builders, no
     * current work order; sorted by level, highest first.
     */
    private static List<IBuilding> idleBuilders(final IColony colony) {
        return colony.getServerBuildingManager().getBuildings().values().stream()
                .filter(building -> building instanceof BuildingBuilder)
                .filter(building -> !building.getAllAssignedCitizen().isEmpty())
                .filter(building -> !(building instanceof AbstractBuildingStructureBuilder structureBuilder) || !structureBuilder.hasWorkOrder())
                .sorted(Comparator.comparingInt(ICommonBuilding::getBuildingLevel).reversed())
                .toList();
    }

    /**
     * Same ordering as nextDispatchable, but returns every QUEUED task instead of only the first.
     */
    private static List<UpgradeAutomationData.UpgradeTask> dispatchableTasks(final UpgradeAutomationData data,
                                                                             final int colonyId) {
        return data.stateFor(colonyId).tasks().stream()
                .filter(task -> task.state() == UpgradeAutomationData.UpgradeTaskState.QUEUED)
                .sorted(Comparator
                        .comparingInt((UpgradeAutomationData.UpgradeTask task) -> task.priority().weight)
                        .reversed()
                        .thenComparingInt(UpgradeAutomationData.UpgradeTask::currentLevel)
                        .thenComparingLong(task -> task.createdTick))
                .toList();
    }

    /**
     * Highest level among builder huts with an assigned citizen, or 0 when there is none; planning
     * and status both use it as the level cap.
     */
    private static int maxBuilderLevel(final IColony colony) {
        return colony.getServerBuildingManager().getBuildings().values().stream()
                .filter(building -> building instanceof BuildingBuilder)
                .filter(building -> !building.getAllAssignedCitizen().isEmpty())
                .mapToInt(ICommonBuilding::getBuildingLevel)
                .max()
                .orElse(0);
    }

    /**
     * Matches any building work order at the position, including ones this automation did not
     * create, so manual orders also block planning and dispatch.
     */
    private static boolean hasBuildingWorkOrder(final IColony colony, final BlockPos buildingPos) {
        return colony.getWorkManager().getWorkOrders().values().stream()
                .anyMatch(order -> order instanceof WorkOrderBuilding && order.getLocation().equals(buildingPos));
    }

    /**
     * Checks run in this order, so a builder or warehouse is CRITICAL even if it also has a LIVING
     * module or takes citizens; a LIVING module gives HIGH, an assignable building MEDIUM,
     * anything else LOW.
     */
    private static UpgradeAutomationData.UpgradePriority priorityFor(final IBuilding building) {
        if (building instanceof BuildingBuilder || building instanceof BuildingWareHouse) {
            return UpgradeAutomationData.UpgradePriority.CRITICAL;
        }
        if (building.hasModule(BuildingModules.LIVING)) {
            return UpgradeAutomationData.UpgradePriority.HIGH;
        }
        if (building.canAssignCitizens()) {
            return UpgradeAutomationData.UpgradePriority.MEDIUM;
        }
        return UpgradeAutomationData.UpgradePriority.LOW;
    }

    public static List<String> statusLines(final ServerLevel level, final IColony colony) {
        final UpgradeAutomationData data = UpgradeAutomationData.get(level);
        final UpgradeAutomationData.ColonyUpgradeState state = data.stateFor(colony.getID());
        final int builderCap = maxBuilderLevel(colony);
        // Counts every building passing shouldPlan, without the per-sync cap, so it can exceed
        // what one sync enqueues.
        final int candidateCount = countPlanCandidates(colony, data, builderCap);
        final long gameTick = level.getServer().getTickCount();
        // Example: last dispatch at tick 1000 and now 1150 gives 200 - 150 = 50 ticks left; never
        // negative, and 0 before any dispatch.
        final long cooldownLeft = state.lastDispatchTick <= 0
                ? 0
                : Math.max(0, DISPATCH_COOLDOWN_TICKS - (gameTick - state.lastDispatchTick));
        final UpgradeAutomationData.UpgradeTask nextTask = data.nextDispatchable(colony.getID());

        final List<String> lines = new ArrayList<>();
        lines.add("Upgrade automation colony " + colony.getID() + " (" + colony.getName() + "): enabled=" + state.enabled());
        lines.add("Builder cap: " + builderCap);
        lines.add("Plan candidates now: " + candidateCount);
        lines.add("Dispatch cooldown: " + cooldownLeft + " ticks");
        lines.add("Next dispatch: " + (nextTask == null
                ? "none"
                : nextTask.priority() + " " + nextTask.buildingPos().toShortString() + " " + nextTask.currentLevel() + "->" + nextTask.targetLevel()));
        lines.add("Tasks: " + state.tasks().size());
        // Lists at most 12 tasks, highest priority first then by packed position, appending the
        // failure reason only when it is non-empty.
        state.tasks().stream()
                .sorted(Comparator
                        .comparingInt((UpgradeAutomationData.UpgradeTask task) -> task.priority().weight)
                        .reversed()
                        .thenComparing(task -> task.buildingPos().asLong()))
                .limit(12)
                .forEach(task -> lines.add(task.state() + " " + task.priority() + " " + task.buildingPos().toShortString()
                        + " " + task.currentLevel() + "->" + task.targetLevel()
                        + (task.failureReason().isEmpty() ? "" : " [" + task.failureReason() + "]")));
        return lines;
    }

    /**
     * Returns 0 without a staffed builder, matching the early return in planUpgrades.
     */
    private static int countPlanCandidates(final IColony colony, final UpgradeAutomationData data, final int builderCap) {
        if (builderCap <= 0) {
            return 0;
        }
        int count = 0;
        for (final IBuilding building : colony.getServerBuildingManager().getBuildings().values()) {
            if (shouldPlan(colony, data, building, builderCap)) {
                count++;
            }
        }
        return count;
    }
}
