// Stand-in for the host (MineColonies): what a colony rank may do.
package com.minecolonies.api.colony.permissions;

public enum Action {
    ACCESS_HUTS,
    MANAGE_HUTS
}
