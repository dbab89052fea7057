// Stand-in for the host (MineColonies): a colony rank and the actions it allows.
package com.minecolonies.api.colony.permissions;

import java.util.EnumSet;
import java.util.Set;

public final class Rank {
    public static final Rank OWNER = new Rank("Owner", true, EnumSet.allOf(Action.class));
    public static final Rank OFFICER = new Rank("Officer", true, EnumSet.allOf(Action.class));
    public static final Rank FRIEND = new Rank("Friend", false, EnumSet.of(Action.ACCESS_HUTS));
    public static final Rank NEUTRAL = new Rank("Neutral", false, EnumSet.noneOf(Action.class));

    private final String name;
    private final boolean colonyManager;
    private final Set<Action> actions;

    private Rank(String name, boolean colonyManager, Set<Action> actions) {
        this.name = name;
        this.colonyManager = colonyManager;
        this.actions = actions;
    }

    public boolean isColonyManager() {
        return colonyManager;
    }

    public boolean allows(Action action) {
        return actions.contains(action);
    }

    @Override
    public String toString() {
        return name;
    }
}
