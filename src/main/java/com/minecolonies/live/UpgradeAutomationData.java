/*
 * Persists upgrade-automation state for each colony in the world's saved data: an enabled flag,
 * two tick stamps and an insertion-ordered map of upgrade tasks keyed by a string id. get fetches
 * or creates a single instance from the overworld's data storage, so callers in every dimension
 * share one object and colonies are told apart only by their integer id. load and save mirror each
 * other's NBT keys, and each mutator calls setDirty so the change is written on the next save.
 * Each task carries its own priority and lifecycle state, and nextDispatchable picks among QUEUED
 * tasks by priority weight, then lower current level, then age.
 */
package com.minecolonies.live;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UpgradeAutomationData extends SavedData {
    private static final String DATA_NAME = "minecolonieslive_upgrade_automation";

    /**
     * Maps colony id to its state; LinkedHashMap keeps insertion order, so save writes colonies
     * back in the order they were read or first touched.
     */
    private final Map<Integer, ColonyUpgradeState> colonies = new LinkedHashMap<>();

    public static UpgradeAutomationData get(final ServerLevel level) {
        // Resolves against the overworld whatever level is passed, so one instance serves all
        // dimensions; the factory passes no data-fixer type, so stored tags are read as they are.
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new Factory<>(UpgradeAutomationData::new, UpgradeAutomationData::load, null),
                DATA_NAME
        );
    }

    /**
     * Rebuilds state from the list under "colonies"; absent keys read as zero, false or empty
     * through the NBT getters, so an empty tag yields an empty instance, and a repeated colonyId
     * or taskId keeps the last entry read.
     */
    public static UpgradeAutomationData load(final CompoundTag tag, final HolderLookup.Provider provider) {
        final UpgradeAutomationData data = new UpgradeAutomationData();
        final ListTag colonyTags = tag.getList("colonies", Tag.TAG_COMPOUND);
        for (int i = 0; i < colonyTags.size(); i++) {
            final CompoundTag colonyTag = colonyTags.getCompound(i);
            final int colonyId = colonyTag.getInt("colonyId");
            final ColonyUpgradeState state = new ColonyUpgradeState();
            state.enabled = colonyTag.getBoolean("enabled");
            state.lastPlanTick = colonyTag.getLong("lastPlanTick");
            state.lastDispatchTick = colonyTag.getLong("lastDispatchTick");

            final ListTag taskTags = colonyTag.getList("tasks", Tag.TAG_COMPOUND);
            for (int t = 0; t < taskTags.size(); t++) {
                final UpgradeTask task = UpgradeTask.load(taskTags.getCompound(t));
                state.tasks.put(task.taskId, task);
            }
            data.colonies.put(colonyId, state);
        }
        return data;
    }

    /**
     * Writes exactly the keys load reads; builderPos is the only optional key and is omitted when
     * null.
     */
    @Override
    public @NotNull CompoundTag save(final CompoundTag tag, final HolderLookup.Provider provider) {
        final ListTag colonyTags = new ListTag();
        for (final Map.Entry<Integer, ColonyUpgradeState> entry : this.colonies.entrySet()) {
            final CompoundTag colonyTag = new CompoundTag();
            colonyTag.putInt("colonyId", entry.getKey());
            colonyTag.putBoolean("enabled", entry.getValue().enabled);
            colonyTag.putLong("lastPlanTick", entry.getValue().lastPlanTick);
            colonyTag.putLong("lastDispatchTick", entry.getValue().lastDispatchTick);

            final ListTag taskTags = new ListTag();
            for (final UpgradeTask task : entry.getValue().tasks.values()) {
                taskTags.add(task.save());
            }
            colonyTag.put("tasks", taskTags);
            colonyTags.add(colonyTag);
        }
        tag.put("colonies", colonyTags);
        return tag;
    }

    /**
     * Creates an empty, disabled state on the first lookup of a colony, so read-only callers such
     * as isEnabled also add an entry; that creation alone does not call setDirty.
     */
    public ColonyUpgradeState stateFor(final int colonyId) {
        return colonies.computeIfAbsent(colonyId, id -> new ColonyUpgradeState());
    }

    public boolean isEnabled(final int colonyId) {
        return stateFor(colonyId).enabled;
    }

    public void setEnabled(final int colonyId, final boolean enabled) {
        stateFor(colonyId).enabled = enabled;
        setDirty();
    }

    /**
     * Replaces any task already stored under the same id, discarding its state and attempt count;
     * a new id is appended at the end of the colony's order.
     */
    public void upsertTask(final int colonyId, final UpgradeTask task) {
        stateFor(colonyId).tasks.put(task.taskId, task);
        setDirty();
    }

    public void removeTask(final int colonyId, final String taskId) {
        stateFor(colonyId).tasks.remove(taskId);
        setDirty();
    }

    /**
     * Purges tasks in a terminal state through the iterator, which allows removal while walking
     * the map; returns how many were removed and marks dirty only if at least one was.
     */
    public int removeFinishedTasks(final int colonyId) {
        int removed = 0;
        final Iterator<UpgradeTask> iterator = stateFor(colonyId).tasks.values().iterator();
        while (iterator.hasNext()) {
            final UpgradeTask task = iterator.next();
            if (task.state == UpgradeTaskState.COMPLETED || task.state == UpgradeTaskState.CANCELLED || task.state == UpgradeTaskState.FAILED) {
                iterator.remove();
                removed++;
            }
        }
        if (removed > 0) {
            setDirty();
        }
        return removed;
    }

    /**
     * Higher weight wins, then lower currentLevel, then smaller createdTick; e.g. two HIGH tasks
     * at levels 2 and 1 pick the level-1 task even if it was created later. Null when nothing is
     * QUEUED.
     */
    public @Nullable UpgradeTask nextDispatchable(final int colonyId) {
        return stateFor(colonyId).tasks.values().stream()
                .filter(task -> task.state == UpgradeTaskState.QUEUED)
                .sorted(Comparator
                        .comparingInt((UpgradeTask task) -> task.priority.weight)
                        .reversed()
                        .thenComparingInt(task -> task.currentLevel)
                        .thenComparingLong(task -> task.createdTick))
                .findFirst()
                .orElse(null);
    }

    /**
     * Deterministic id from colony, packed block position and target level, e.g. colony 7 aiming
     * for level 3 gives "7:" + packed pos + ":3", so planning the same upgrade again hits the same
     * map key.
     */
    public static String taskId(final int colonyId, final BlockPos buildingPos, final int targetLevel) {
        return colonyId + ":" + buildingPos.asLong() + ":" + targetLevel;
    }

    /**
     * Weights are compared numerically when sorting, higher first; only the constant name is
     * saved.
     */
    public enum UpgradePriority {
        LOW(10),
        MEDIUM(20),
        HIGH(30),
        CRITICAL(40);

        final int weight;

        UpgradePriority(final int weight) {
            this.weight = weight;
        }

        /**
         * Unknown or empty names, such as a missing "priority" key, fall back to LOW.
         */
        static UpgradePriority byName(final String name) {
            for (final UpgradePriority priority : values()) {
                if (priority.name().equals(name)) {
                    return priority;
                }
            }
            return LOW;
        }
    }

    public enum UpgradeTaskState {
        QUEUED,
        RUNNING,
        WAITING,
        COMPLETED,
        FAILED,
        CANCELLED;

        /**
         * Unknown or empty names fall back to QUEUED, which makes such a task eligible for
         * dispatch again.
         */
        static UpgradeTaskState byName(final String name) {
            for (final UpgradeTaskState state : values()) {
                if (state.name().equals(name)) {
                    return state;
                }
            }
            return QUEUED;
        }
    }

    /**
     * Mutable per-colony record; fields are package-private so the scheduler in this package
     * updates them directly.
     */
    public static final class ColonyUpgradeState {
        private boolean enabled = false;
        long lastPlanTick = 0L;
        long lastDispatchTick = 0L;
        final Map<String, UpgradeTask> tasks = new LinkedHashMap<>();

        public boolean enabled() {
            return enabled;
        }

        /**
         * Returns a snapshot list, so callers may add or remove map entries while iterating it;
         * the UpgradeTask objects are shared, so changing their fields changes the stored tasks.
         */
        public List<UpgradeTask> tasks() {
            return new ArrayList<>(tasks.values());
        }
    }

    /**
     * One planned upgrade of one building from currentLevel to targetLevel; the identity fields
     * are final while state, attempts, builder and work-order link change as the task moves
     * through its lifecycle.
     */
    public static final class UpgradeTask {
        final String taskId;
        final BlockPos buildingPos;
        /**
         * Holds the claiming builder's position while a work order is linked; null otherwise.
         */
        @Nullable BlockPos builderPos;
        final int currentLevel;
        final int targetLevel;
        final UpgradePriority priority;
        UpgradeTaskState state;
        int attempts;
        /**
         * Zero means no work order is linked.
         */
        int workOrderId;
        final long createdTick;
        /**
         * Tick of the last successful dispatch; starts at zero because the constructor leaves it
         * unset.
         */
        long lastAttemptTick;
        String failureReason;

        public UpgradeTask(final String taskId,
                           final BlockPos buildingPos,
                           final int currentLevel,
                           final int targetLevel,
                           final UpgradePriority priority,
                           final long createdTick) {
            this.taskId = taskId;
            // immutable() copies a mutable position, so a position object changed later by the
            // caller cannot move the task.
            this.buildingPos = buildingPos.immutable();
            this.currentLevel = currentLevel;
            this.targetLevel = targetLevel;
            this.priority = priority;
            this.createdTick = createdTick;
            // New tasks start QUEUED with no work order and an empty failure reason, so save never
            // writes a null string.
            this.state = UpgradeTaskState.QUEUED;
            this.workOrderId = 0;
            this.failureReason = "";
        }

        static UpgradeTask load(final CompoundTag tag) {
            final UpgradeTask task = new UpgradeTask(
                    tag.getString("taskId"),
                    BlockPos.of(tag.getLong("buildingPos")),
                    tag.getInt("currentLevel"),
                    tag.getInt("targetLevel"),
                    UpgradePriority.byName(tag.getString("priority")),
                    tag.getLong("createdTick")
            );
            // contains tells a stored position apart from an absent one, since getLong would
            // return zero in both cases.
            task.builderPos = tag.contains("builderPos") ? BlockPos.of(tag.getLong("builderPos")) : null;
            task.state = UpgradeTaskState.byName(tag.getString("state"));
            task.attempts = tag.getInt("attempts");
            task.workOrderId = tag.getInt("workOrderId");
            task.lastAttemptTick = tag.getLong("lastAttemptTick");
            task.failureReason = tag.getString("failureReason");
            return task;
        }

        CompoundTag save() {
            final CompoundTag tag = new CompoundTag();
            tag.putString("taskId", taskId);
            tag.putLong("buildingPos", buildingPos.asLong());
            if (builderPos != null) {
                tag.putLong("builderPos", builderPos.asLong());
            }
            tag.putInt("currentLevel", currentLevel);
            tag.putInt("targetLevel", targetLevel);
            tag.putString("priority", priority.name());
            tag.putString("state", state.name());
            tag.putInt("attempts", attempts);
            tag.putInt("workOrderId", workOrderId);
            tag.putLong("createdTick", createdTick);
            tag.putLong("lastAttemptTick", lastAttemptTick);
            tag.putString("failureReason", failureReason);
            return tag;
        }

        public BlockPos buildingPos() {
            return buildingPos;
        }

        public int currentLevel() {
            return currentLevel;
        }

        public int targetLevel() {
            return targetLevel;
        }

        public UpgradePriority priority() {
            return priority;
        }

        public UpgradeTaskState state() {
            return state;
        }

        public String failureReason() {
            return failureReason;
        }
    }
}
