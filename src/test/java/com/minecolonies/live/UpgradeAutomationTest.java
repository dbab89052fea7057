/*
 * Drives the automatic upgrade planner through a live example colony and checks what it produces.
 * Each test starts a fresh Example, sends /mclive upgrades commands or ticks through Example.run,
 * and then checks two views: the colony's work orders and the per-colony task list held in
 * UpgradeAutomationData. Many assertions match the exact status lines the commands print, so a
 * change to their wording, priority labels or order breaks these tests.
 */
package com.minecolonies.live;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.minecolonies.api.colony.workorders.IServerWorkOrder;
import com.minecolonies.api.colony.workorders.WorkOrderType;
import com.minecolonies.core.colony.managers.WorkManager;
import com.minecolonies.core.colony.workorders.WorkOrderBuilding;

import mclive.Example;

import org.junit.jupiter.api.Test;

class UpgradeAutomationTest {
    /**
     * Copies the work manager's orders into a list so tests can index them with get(0); that order
     * follows how the map iterates its values.
     */
    private static List<IServerWorkOrder> orders(Example example) {
        return List.copyOf(example.colony1.getWorkManager().getWorkOrders().values());
    }

    /**
     * Renders each task as "STATE x, y, z from->to", the status line without its "[Op]" prefix and
     * priority, so whole task lists can be compared with equals.
     */
    private static List<String> tasks(Example example) {
        return UpgradeAutomationData.get(example.level).stateFor(example.colony1.getID()).tasks().stream()
            .map(task -> task.state() + " " + task.buildingPos().toShortString() + " " + task.currentLevel() + "->" + task.targetLevel())
            .toList();
    }

    @Test
    void refreshPlansAndDispatchesAnUpgradeClaimedByTheBuilder() {
        Example example = Example.start();
        List<String> status = example.run("/mclive upgrades refresh");
        assertTrue(status.contains("[Op] Builder cap: 3"));
        // One refresh plans three tasks. Only the CRITICAL warehouse upgrade at 20, 64, 20 is
        // dispatched and claimed by the builder at once; the other two stay QUEUED.
        assertTrue(status.contains("[Op] RUNNING CRITICAL 20, 64, 20 1->2"));
        WorkOrderBuilding order = (WorkOrderBuilding) orders(example).get(0);
        assertEquals(WorkOrderType.UPGRADE, order.getWorkOrderType());
        assertEquals(example.warehouse2.getPosition(), order.getLocation());
        assertEquals(2, order.getTargetLevel());
        assertEquals(example.builder.getPosition(), order.getClaimedBy());
        assertEquals(List.of("RUNNING 20, 64, 20 1->2", "QUEUED 10, 64, 10 1->2", "QUEUED 30, 64, 0 1->2"), tasks(example));
    }

    @Test
    void enabledPlannerDispatchesOnTicksUntilDisabled() {
        Example example = Example.start();
        example.run("/mclive upgrades enable true");
        // No refresh is issued here, so the single order after 600 ticks can only come from the
        // enabled planner running on ticks.
        example.run("tick 600");
        assertEquals(1, orders(example).size());

        // A second fresh colony checks that disabling the planner before any tick leaves neither
        // orders nor tasks behind.
        Example off = Example.start();
        off.run("/mclive upgrades enable true");
        off.run("/mclive upgrades enable false");
        off.run("tick 600");
        assertEquals(List.of(), orders(off));
        assertEquals(List.of(), tasks(off));
    }

    @Test
    void aFinishedUpgradeCompletesAndIsCleared() {
        Example example = Example.start();
        example.run("/mclive upgrades refresh");
        // Ticking BUILD_TICKS lets the claimed order finish. This raises the warehouse to level 2
        // and drops its order. The next refresh then reports the task COMPLETED, and clear removes
        // exactly that one finished task.
        example.run("tick " + WorkManager.BUILD_TICKS);
        assertEquals(2, example.warehouse2.getBuildingLevel());
        assertTrue(orders(example).stream().noneMatch(order -> order.getLocation().equals(example.warehouse2.getPosition())));
        assertTrue(example.run("/mclive upgrades refresh").contains("[Op] COMPLETED CRITICAL 20, 64, 20 1->2"));
        assertEquals(List.of("[Op] Cleared 1 finished automatic upgrade tasks for colony " + example.colony1.getID() + "."),
            example.run("/mclive upgrades clear"));
    }

    @Test
    void aBuilderWithoutCitizenPlansNothing() {
        Example example = Example.start();
        // Taking citizen 1 out of the builder hut leaves the builder cap at 0, so the refresh
        // plans no tasks and creates no orders.
        example.builder.removeCitizen(example.colony1.getCitizenManager().getCivilian(1));
        List<String> status = example.run("/mclive upgrades refresh");
        assertTrue(status.contains("[Op] Builder cap: 0"));
        assertTrue(status.contains("[Op] Tasks: 0"));
        assertEquals(List.of(), orders(example));
    }

    @Test
    void removedTargetsAreCancelledAndTasksNoIdleBuilderCanTakeWait() {
        Example example = Example.start();
        example.run("/mclive upgrades refresh");
        // Three changes come before the second refresh. The residence is removed, so its HIGH task
        // is CANCELLED. The running order is deleted, so the warehouse task needs a new builder.
        // The builder drops to level 1, and the status then reports that no idle builder can
        // handle level 2, so the task is WAITING.
        example.colony1.getServerBuildingManager().removeBuilding(example.residence.getPosition());
        example.colony1.getWorkManager().removeWorkOrder(orders(example).get(0).getID());
        example.builder.setBuildingLevel(1);
        List<String> status = example.run("/mclive upgrades refresh");
        assertTrue(status.contains("[Op] CANCELLED HIGH 10, 64, 10 1->2 [target building removed]"));
        assertTrue(status.contains("[Op] WAITING CRITICAL 20, 64, 20 1->2 [no idle builder can handle target level]"));
        assertEquals(List.of(), orders(example));
    }

    @Test
    void upgradeStateSurvivesARestart() {
        Example example = Example.start();
        example.run("/mclive upgrades enable true");
        example.run("/mclive upgrades refresh");
        List<String> status = example.run("/mclive upgrades status");
        // The full status output is captured before the restart and must match after it, so
        // everything the status prints has to be saved and reloaded.
        example.run("restart");
        assertEquals(status, example.run("/mclive upgrades status"));
    }
}
