/*
 * Keeps per-colony automation settings as saved world data on the overworld, so every dimension
 * reads the same instance. The load and save methods round-trip each colony's flags, its autopilot
 * level number and its threshold overrides through NBT. The setters change the shared
 * ColonySettings entry and then call setDirty, so the game writes the data on its next save.
 * thresholdsFor layers a colony's overrides over a fixed default list, and AutopilotLevel turns
 * stored numbers or typed text into ordered tiers.
 */
package com.minecolonies.live;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

public final class ColonyAutomationSettings extends SavedData {
    private static final String DATA_NAME = "minecolonieslive_automation_settings";

    /**
     * Defaults apply to every colony and are keyed by selector in thresholdsFor, so a colony entry
     * with an equal selector string replaces one. The planks entry pairs a tag-style selector with
     * a concrete craft item, which is why the two fields are separate.
     */
    private static final List<StockThreshold> DEFAULT_THRESHOLDS = List.of(
            new StockThreshold("#minecraft:planks", "minecraft:oak_planks", 256),
            new StockThreshold("minecraft:cobblestone", "minecraft:cobblestone", 512),
            new StockThreshold("minecraft:stone_bricks", "minecraft:stone_bricks", 128),
            new StockThreshold("minecraft:glass", "minecraft:glass", 128),
            new StockThreshold("minecraft:stick", "minecraft:stick", 128),
            new StockThreshold("minecraft:torch", "minecraft:torch", 128)
    );

    /**
     * Insertion order is kept, so save writes colonies in the order they were loaded or first
     * looked up.
     */
    private final Map<Integer, ColonySettings> colonies = new LinkedHashMap<>();

    /**
     * Always uses the overworld's data storage whatever level is passed. computeIfAbsent returns
     * the cached copy, or else reads it with load or builds an empty one.
     */
    public static ColonyAutomationSettings get(ServerLevel level) {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(ColonyAutomationSettings::new, ColonyAutomationSettings::load, null),
                DATA_NAME
        );
    }

    public static ColonyAutomationSettings load(CompoundTag tag, HolderLookup.Provider provider) {
        final ColonyAutomationSettings settings = new ColonyAutomationSettings();
        final ListTag colonyList = tag.getList("colonies", Tag.TAG_COMPOUND);
        for (int i = 0; i < colonyList.size(); i++) {
            final CompoundTag colonyTag = colonyList.getCompound(i);
            final int colonyId = colonyTag.getInt("colonyId");
            final ColonySettings colonySettings = new ColonySettings();
            // getBoolean yields false for a missing key, so these three flags load as false when
            // absent. A fresh ColonySettings starts with enabled and stockBuffersEnabled set to
            // true.
            colonySettings.enabled = colonyTag.getBoolean("enabled");
            colonySettings.stockBuffersEnabled = colonyTag.getBoolean("stockBuffersEnabled");
            colonySettings.predictionEnabled = colonyTag.getBoolean("predictionEnabled");
            // The contains check keeps an absent key at true: a tag without the key gives !false,
            // which is true, the same as the ColonySettings default.
            colonySettings.autoCourierRebalance = !colonyTag.contains("autoCourierRebalance") || colonyTag.getBoolean("autoCourierRebalance");
            colonySettings.autoUniversityResearch = !colonyTag.contains("autoUniversityResearch") || colonyTag.getBoolean("autoUniversityResearch");
            // A missing key reads as 0, which byLevel turns into OFF rather than the CRAFTING
            // default.
            colonySettings.autopilotLevel = colonyTag.getInt("autopilotLevel");
            final ListTag thresholdList = colonyTag.getList("thresholds", Tag.TAG_COMPOUND);
            for (int t = 0; t < thresholdList.size(); t++) {
                final CompoundTag thresholdTag = thresholdList.getCompound(t);
                // Entries are keyed by selector, so when a selector appears twice the later entry
                // wins; a repeated colonyId is replaced the same way.
                colonySettings.thresholds.put(
                        thresholdTag.getString("selector"),
                        new StockThreshold(
                                thresholdTag.getString("selector"),
                                thresholdTag.getString("craftItem"),
                                thresholdTag.getInt("minimum")
                        )
                );
            }
            settings.colonies.put(colonyId, colonySettings);
        }
        return settings;
    }

    @NotNull
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        final ListTag colonyList = new ListTag();
        for (Map.Entry<Integer, ColonySettings> entry : colonies.entrySet()) {
            final CompoundTag colonyTag = new CompoundTag();
            colonyTag.putInt("colonyId", entry.getKey());
            colonyTag.putBoolean("enabled", entry.getValue().enabled);
            colonyTag.putBoolean("stockBuffersEnabled", entry.getValue().stockBuffersEnabled);
            colonyTag.putBoolean("predictionEnabled", entry.getValue().predictionEnabled);
            colonyTag.putBoolean("autoCourierRebalance", entry.getValue().autoCourierRebalance);
            colonyTag.putBoolean("autoUniversityResearch", entry.getValue().autoUniversityResearch);
            colonyTag.putInt("autopilotLevel", entry.getValue().autopilotLevel);
            final ListTag thresholdList = new ListTag();
            for (StockThreshold threshold : entry.getValue().thresholds.values()) {
                final CompoundTag thresholdTag = new CompoundTag();
                thresholdTag.putString("selector", threshold.selector());
                thresholdTag.putString("craftItem", threshold.craftItemId());
                thresholdTag.putInt("minimum", threshold.minimum());
                thresholdList.add(thresholdTag);
            }
            colonyTag.put("thresholds", thresholdList);
            colonyList.add(colonyTag);
        }
        tag.put("colonies", colonyList);
        return tag;
    }

    /**
     * Creates and stores a default entry on first lookup without calling setDirty. A colony
     * touched only by reads is saved only when some other change marks the data dirty. Every
     * accessor below goes through here, so none returns null.
     */
    public ColonySettings settingsFor(int colonyId) {
        return colonies.computeIfAbsent(colonyId, id -> new ColonySettings());
    }

    public boolean isEnabled(int colonyId) {
        return settingsFor(colonyId).enabled;
    }

    public void setEnabled(int colonyId, boolean enabled) {
        settingsFor(colonyId).enabled = enabled;
        setDirty();
    }

    public void setStockBuffersEnabled(int colonyId, boolean enabled) {
        settingsFor(colonyId).stockBuffersEnabled = enabled;
        setDirty();
    }

    public void setPredictionEnabled(int colonyId, boolean enabled) {
        settingsFor(colonyId).predictionEnabled = enabled;
        setDirty();
    }


    public boolean autoCourierRebalance(int colonyId) {
        return settingsFor(colonyId).autoCourierRebalance;
    }

    public void setAutoCourierRebalance(int colonyId, boolean enabled) {
        settingsFor(colonyId).autoCourierRebalance = enabled;
        setDirty();
    }

    public boolean autoUniversityResearch(int colonyId) {
        return settingsFor(colonyId).autoUniversityResearch;
    }

    public void setAutoUniversityResearch(int colonyId, boolean enabled) {
        settingsFor(colonyId).autoUniversityResearch = enabled;
        setDirty();
    }

    public void setAutopilotLevel(int colonyId, AutopilotLevel level) {
        settingsFor(colonyId).autopilotLevel = level.level();
        setDirty();
    }

    public AutopilotLevel autopilotLevel(int colonyId) {
        return AutopilotLevel.byLevel(settingsFor(colonyId).autopilotLevel);
    }

    /**
     * Uses itemId as both selector and craft item and replaces any override with the same key. If
     * itemId equals a default selector, it changes that default's minimum for this colony.
     */
    public void setThreshold(int colonyId, String itemId, int minimum) {
        settingsFor(colonyId).thresholds.put(itemId, new StockThreshold(itemId, itemId, minimum));
        setDirty();
    }

    /**
     * Removes only the colony's override, so a default with the same selector reappears in
     * thresholdsFor. Marks the data dirty even when nothing was removed.
     */
    public void clearThreshold(int colonyId, String itemId) {
        settingsFor(colonyId).thresholds.remove(itemId);
        setDirty();
    }

    /**
     * Builds a fresh list each call. Defaults go in first; putAll then overwrites matching
     * selectors in place and adds new ones after. An override of minecraft:glass at 64 stays
     * fourth with minimum 64, and one for minecraft:iron_ingot comes seventh.
     */
    public List<StockThreshold> thresholdsFor(int colonyId) {
        final Map<String, StockThreshold> values = new LinkedHashMap<>();
        for (StockThreshold threshold : DEFAULT_THRESHOLDS) {
            values.put(threshold.selector(), threshold);
        }
        values.putAll(settingsFor(colonyId).thresholds);
        return new ArrayList<>(values.values());
    }

    /**
     * Returns a one-item stack, or EMPTY when the id does not parse. The item registry answers
     * unknown ids with air, so an unregistered id also ends as EMPTY.
     */
    static ItemStack craftStack(StockThreshold threshold) {
        final ResourceLocation id = ResourceLocation.tryParse(threshold.craftItemId());
        if (id == null) {
            return ItemStack.EMPTY;
        }
        final Item item = BuiltInRegistries.ITEM.get(id);
        return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
    }

    public record StockThreshold(String selector, String craftItemId, int minimum) {
    }

    public enum AutopilotLevel {
        OFF(0, "off", "No automation"),
        DASHBOARD(1, "dashboard", "Read-only dashboard and diagnostics"),
        CRAFTING(2, "crafting", "Automatic crafting and recipe teaching"),
        STOCK(3, "stock", "Smart stock buffers"),
        TOOLS_FOOD(4, "tools_food", "Tool and food automation"),
        UPGRADES(5, "upgrades", "Automatic building upgrades"),
        FULL(6, "full", "Full colony autopilot");

        private final int level;
        private final String key;
        private final String description;

        AutopilotLevel(int level, String key, String description) {
            this.level = level;
            this.key = key;
            this.description = description;
        }

        public int level() {
            return level;
        }

        public String key() {
            return key;
        }

        public String description() {
            return description;
        }

        /**
         * True when this tier is at least the required one: STOCK (3) allows CRAFTING (2), but
         * CRAFTING does not allow STOCK.
         */
        public boolean allows(AutopilotLevel required) {
            return level >= required.level;
        }

        /**
         * Tries an exact match first. The levels run 0 to 6 without gaps, so only out-of-range
         * numbers reach the clamp, where -5 gives OFF and 9 gives FULL.
         */
        public static AutopilotLevel byLevel(int level) {
            for (AutopilotLevel autopilotLevel : values()) {
                if (autopilotLevel.level == level) {
                    return autopilotLevel;
                }
            }
            return level <= OFF.level ? OFF : FULL;
        }

        /**
         * Matches the key or the enum name ignoring case, so tools_food and TOOLS_FOOD both give
         * TOOLS_FOOD. Otherwise a number goes through byLevel, so 4 gives TOOLS_FOOD and 99 gives
         * FULL. Other text and null both give OFF, since Integer.parseInt throws
         * NumberFormatException for them.
         */
        public static AutopilotLevel byNameOrLevel(String value) {
            for (AutopilotLevel autopilotLevel : values()) {
                if (autopilotLevel.key.equalsIgnoreCase(value) || autopilotLevel.name().equalsIgnoreCase(value)) {
                    return autopilotLevel;
                }
            }
            try {
                return byLevel(Integer.parseInt(value));
            } catch (NumberFormatException ignored) {
                return OFF;
            }
        }
    }

    /**
     * Holds the mutable state of one colony. The outer class writes its private fields directly,
     * and other code reads them only through the accessors. The field initialisers are the
     * defaults for entries created by settingsFor.
     */
    public static final class ColonySettings {
        private boolean enabled = true;
        private boolean stockBuffersEnabled = true;
        private boolean predictionEnabled = false;
        private boolean autoCourierRebalance = true;
        private boolean autoUniversityResearch = true;
        private int autopilotLevel = AutopilotLevel.CRAFTING.level;
        private final Map<String, StockThreshold> thresholds = new LinkedHashMap<>();

        public boolean enabled() {
            return enabled;
        }

        public boolean stockBuffersEnabled() {
            return stockBuffersEnabled;
        }

        public boolean predictionEnabled() {
            return predictionEnabled;
        }

        public boolean autoCourierRebalance() {
            return autoCourierRebalance;
        }

        public boolean autoUniversityResearch() {
            return autoUniversityResearch;
        }

        /**
         * Goes through byLevel, so a stored number out of range still maps to OFF or FULL.
         */
        public AutopilotLevel autopilotLevel() {
            return AutopilotLevel.byLevel(autopilotLevel);
        }
    }
}
