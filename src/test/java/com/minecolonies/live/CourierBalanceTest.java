/*
 * Checks how colony1's couriers are rebalanced between its two warehouses, through periodic ticks,
 * the /mclive delivery balance command, and direct calls to
 * WarehouseCourierBalanceSync.balanceColony, whose return value is the number of couriers moved.
 * couriers lists the names assigned in a warehouse's first CourierAssignmentModule. The assertions
 * show the starting layout: warehouse1 holds Ben Miller and Cleo Hart and warehouse2 holds none. A
 * single move therefore hands Ben over and leaves one courier on each side.
 */
package com.minecolonies.live;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import com.minecolonies.api.colony.ICitizenData;
import com.minecolonies.core.colony.buildings.modules.CourierAssignmentModule;
import com.minecolonies.core.colony.buildings.workerbuildings.BuildingWareHouse;

import mclive.Example;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CourierBalanceTest {
    private static List<String> couriers(BuildingWareHouse warehouse) {
        return warehouse.getFirstModuleOccurance(CourierAssignmentModule.class).getAssignedCitizen().stream().map(ICitizenData::getName).toList();
    }

    @Test
    @Order(1)
    void ticksMoveACourierInColonyOneUnlessSwitchedOff() {
        Example example = Example.start();
        // The test pins the first colony's id to 1, while the other tests read the id instead of
        // assuming it.
        assertEquals(1, example.colony1.getID());
        example.run("tick 400");
        assertEquals(List.of("Cleo Hart"), couriers(example.warehouse1));
        assertEquals(List.of("Ben Miller"), couriers(example.warehouse2));

        // A second fresh world with courier automation switched off shows that the same 400 ticks
        // then leave warehouse2 empty.
        Example off = Example.start();
        off.run("/mclive automation couriers false");
        off.run("tick 400");
        assertEquals(List.of(), couriers(off.warehouse2));
    }

    @Test
    void balanceFillsAnEmptyWarehouseOnceFromADonorWithTwo() {
        Example example = Example.start();
        int colony = example.colony1.getID();
        assertEquals(List.of("[Op] Balanced warehouse couriers for colony " + colony + " (moved 1)."), example.run("/mclive delivery balance"));
        assertEquals(List.of("Ben Miller"), couriers(example.warehouse2));
        // After the first move each warehouse has one courier, so no donor has 2 or more and the
        // second call reports that nothing was needed.
        assertEquals(List.of("[Op] No warehouse courier rebalance needed (or no donor with 2+ couriers). Colony " + colony + "."),
            example.run("/mclive delivery balance"));
        assertEquals(List.of("Cleo Hart"), couriers(example.warehouse1));
    }

    @Test
    void skewOfTwoMovesOneTowardTheSmallerWarehouseAndAOneCourierDonorGivesNone() {
        Example example = Example.start();
        CourierAssignmentModule first = example.warehouse1.getFirstModuleOccurance(CourierAssignmentModule.class);
        CourierAssignmentModule second = example.warehouse2.getFirstModuleOccurance(CourierAssignmentModule.class);
        // Adding Dora Quill to warehouse1 and Ada Stone to warehouse2 gives counts of 3 and 1.
        // That skew of two moves one courier, Ben Miller, so each warehouse ends with two.
        example.warehouse2.setBuildingLevel(3);
        first.assignCitizen(example.colony1.getCitizenManager().getCivilian(4));
        second.assignCitizen(example.colony1.getCitizenManager().getCivilian(1));
        assertEquals(1, WarehouseCourierBalanceSync.balanceColony(example.colony1));
        assertEquals(List.of("Cleo Hart", "Dora Quill"), couriers(example.warehouse1));
        assertEquals(List.of("Ada Stone", "Ben Miller"), couriers(example.warehouse2));

        Example noDonor = Example.start();
        CourierAssignmentModule only = noDonor.warehouse1.getFirstModuleOccurance(CourierAssignmentModule.class);
        // Removing the first courier leaves warehouse1 with one, so there is no donor with two and
        // balanceColony returns 0, leaving warehouse2 empty.
        only.removeCitizen(only.getAssignedCitizen().get(0));
        assertEquals(0, WarehouseCourierBalanceSync.balanceColony(noDonor.colony1));
        assertEquals(List.of(), couriers(noDonor.warehouse2));
    }
}
