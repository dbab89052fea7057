// Stand-in for the host (MineColonies): what a building work order asks a builder to do.
package com.minecolonies.api.colony.workorders;

public enum WorkOrderType {
    BUILD,
    UPGRADE,
    REPAIR,
    REMOVE
}
