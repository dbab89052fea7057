// Stand-in for the host (MineColonies): the module kinds the mod asks buildings about.
package com.minecolonies.core.colony.buildings.modules;

public final class BuildingModules {
    public static final Class<LivingBuildingModule> LIVING = LivingBuildingModule.class;

    private BuildingModules() {
    }
}
