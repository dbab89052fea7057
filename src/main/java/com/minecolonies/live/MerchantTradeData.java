/*
 * Keeps per-colony merchant state as world saved data, stored once in the overworld's data storage
 * so every dimension shares one copy. Each colony id maps to a MerchantColonyState holding an
 * enabled flag, visit ticks, a credit balance, per-visit import and export caps, newest-first
 * trade results and credit transactions, and the last tick each item id was imported. Mutators
 * look up or create the colony's state through stateFor, change it, and call setDirty so the game
 * writes it back through save. On the next start, load rebuilds the same map from that NBT layout.
 * The nested records serialize themselves and share the string-list helpers at the bottom.
 */
package com.minecolonies.live;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

public final class MerchantTradeData extends SavedData {
    /**
     * Key under which the data is stored in the world's data storage; changing it makes existing
     * saves load as empty.
     */
    private static final String DATA_NAME = "minecolonieslive_merchant_trades";
    private static final int DEFAULT_CREDITS = 500;
    private static final int DEFAULT_MAX_IMPORTS = 3;
    private static final int DEFAULT_MAX_EXPORTS = 3;
    /**
     * Caps on the newest-first history and transaction lists; entries beyond these counts are
     * dropped from the old end when a new one is recorded.
     */
    private static final int HISTORY_LIMIT = 12;
    private static final int TRANSACTION_LIMIT = 48;

    /**
     * Insertion order is kept, so save writes colonies in the order they were first loaded or
     * looked up.
     */
    private final Map<Integer, MerchantColonyState> colonies = new LinkedHashMap<>();

    public static MerchantTradeData get(ServerLevel level) {
        // Always resolves the overworld storage, whatever level is passed, and creates an empty
        // instance if nothing has been saved; the null third argument gives the factory no
        // data-fix type.
        return level.getServer().overworld().getDataStorage()
            .computeIfAbsent(new Factory<>(MerchantTradeData::new, MerchantTradeData::load, null), DATA_NAME);
    }

    /**
     * Rebuilds the map from the NBT written by save. A colony tag missing credits or a per-visit
     * cap falls back to the defaults, while a missing flag or tick reads as false or 0.
     */
    public static MerchantTradeData load(CompoundTag tag, HolderLookup.Provider registries) {
        MerchantTradeData data = new MerchantTradeData();
        ListTag colonyTags = tag.getList("colonies", Tag.TAG_COMPOUND);
        for (int i = 0; i < colonyTags.size(); i++) {
            CompoundTag colonyTag = colonyTags.getCompound(i);
            MerchantColonyState state = new MerchantColonyState();
            state.enabled = colonyTag.getBoolean("enabled");
            state.lastVisitTick = colonyTag.getLong("lastVisitTick");
            state.nextVisitTick = colonyTag.getLong("nextVisitTick");
            state.credits = colonyTag.contains("credits") ? colonyTag.getInt("credits") : DEFAULT_CREDITS;
            state.maxImportsPerVisit = colonyTag.contains("maxImportsPerVisit") ? colonyTag.getInt("maxImportsPerVisit") : DEFAULT_MAX_IMPORTS;
            state.maxExportsPerVisit = colonyTag.contains("maxExportsPerVisit") ? colonyTag.getInt("maxExportsPerVisit") : DEFAULT_MAX_EXPORTS;
            ListTag historyTags = colonyTag.getList("history", Tag.TAG_COMPOUND);
            for (int h = 0; h < historyTags.size(); h++) {
                state.history.add(MerchantTradeResult.load(historyTags.getCompound(h)));
            }
            ListTag transactionTags = colonyTag.getList("transactions", Tag.TAG_COMPOUND);
            for (int t = 0; t < transactionTags.size(); t++) {
                state.transactions.add(CreditTransaction.load(transactionTags.getCompound(t)));
            }
            ListTag cooldownTags = colonyTag.getList("recentImports", Tag.TAG_COMPOUND);
            for (int c = 0; c < cooldownTags.size(); c++) {
                CompoundTag cooldownTag = cooldownTags.getCompound(c);
                // Ids that fail to parse are dropped, and parsed ones are stored in normalized
                // form, so a bare path such as "stone" comes back keyed as "minecraft:stone".
                ResourceLocation itemId = ResourceLocation.tryParse(cooldownTag.getString("itemId"));
                if (itemId != null) {
                    state.recentImports.put(itemId.toString(), cooldownTag.getLong("tick"));
                }
            }
            // A missing colonyId reads as 0, and a repeated id replaces the state loaded earlier
            // under it.
            data.colonies.put(colonyTag.getInt("colonyId"), state);
        }
        return data;
    }

    @Override
    public @NotNull CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag colonyTags = new ListTag();
        for (Map.Entry<Integer, MerchantColonyState> entry : colonies.entrySet()) {
            CompoundTag colonyTag = new CompoundTag();
            colonyTag.putInt("colonyId", entry.getKey());
            colonyTag.putBoolean("enabled", entry.getValue().enabled);
            colonyTag.putLong("lastVisitTick", entry.getValue().lastVisitTick);
            colonyTag.putLong("nextVisitTick", entry.getValue().nextVisitTick);
            colonyTag.putInt("credits", entry.getValue().credits);
            colonyTag.putInt("maxImportsPerVisit", entry.getValue().maxImportsPerVisit);
            colonyTag.putInt("maxExportsPerVisit", entry.getValue().maxExportsPerVisit);
            ListTag historyTags = new ListTag();
            for (MerchantTradeResult result : entry.getValue().history) {
                historyTags.add(result.save());
            }
            colonyTag.put("history", historyTags);
            ListTag transactionTags = new ListTag();
            for (CreditTransaction transaction : entry.getValue().transactions) {
                transactionTags.add(transaction.save());
            }
            colonyTag.put("transactions", transactionTags);
            ListTag cooldownTags = new ListTag();
            for (Map.Entry<String, Long> cooldown : entry.getValue().recentImports.entrySet()) {
                CompoundTag cooldownTag = new CompoundTag();
                // Keys are written as stored; one that is not a valid resource location is dropped
                // on the next load.
                cooldownTag.putString("itemId", cooldown.getKey());
                cooldownTag.putLong("tick", cooldown.getValue());
                cooldownTags.add(cooldownTag);
            }
            colonyTag.put("recentImports", cooldownTags);
            colonyTags.add(colonyTag);
        }
        tag.put("colonies", colonyTags);
        return tag;
    }

    /**
     * For an unknown colony this creates a default state (disabled, 500 credits, caps of 3)
     * without marking the data dirty, so a read alone such as isEnabled adds the entry but does
     * not by itself schedule a save.
     */
    public MerchantColonyState stateFor(int colonyId) {
        return colonies.computeIfAbsent(colonyId, id -> new MerchantColonyState());
    }

    public boolean isEnabled(int colonyId) {
        return stateFor(colonyId).enabled;
    }

    public void setEnabled(int colonyId, boolean enabled) {
        stateFor(colonyId).enabled = enabled;
        // Every mutator below calls setDirty so the change is written with the next world save.
        setDirty();
    }

    public void toggleEnabled(int colonyId) {
        MerchantColonyState state = stateFor(colonyId);
        state.enabled = !state.enabled;
        setDirty();
    }

    /**
     * Stamps the visit tick, adds the result's delta to the balance and prepends the result. With
     * 12 entries already held, the new one makes 13 and the oldest, at index 12, is removed.
     * Credits are a plain int, so a negative delta can take the balance below zero.
     */
    public void recordResult(int colonyId, MerchantTradeResult result) {
        MerchantColonyState state = stateFor(colonyId);
        state.lastVisitTick = result.tick;
        state.credits += result.creditsDelta;
        state.history.add(0, result);
        while (state.history.size() > HISTORY_LIMIT) {
            state.history.remove(state.history.size() - 1);
        }
        setDirty();
    }

    /**
     * Uses the same newest-first handling as recordResult, with the 48-entry cap, and also adds
     * the delta to credits; lastVisitTick is left untouched.
     */
    public void recordTransaction(int colonyId, CreditTransaction transaction) {
        MerchantColonyState state = stateFor(colonyId);
        state.credits += transaction.creditsDelta;
        state.transactions.add(0, transaction);
        while (state.transactions.size() > TRANSACTION_LIMIT) {
            state.transactions.remove(state.transactions.size() - 1);
        }
        setDirty();
    }

    /**
     * Overwrites any earlier tick for the same item id; the id is stored exactly as given, without
     * the normalization that load applies.
     */
    public void markImported(int colonyId, String itemId, long tick) {
        stateFor(colonyId).recentImports.put(itemId, tick);
        setDirty();
    }

    public void setNextVisitTick(int colonyId, long tick) {
        stateFor(colonyId).nextVisitTick = tick;
        setDirty();
    }

    /**
     * The outer class writes these fields directly, while other code reads them only through the
     * accessors below.
     */
    public static final class MerchantColonyState {
        private boolean enabled = false;
        private long lastVisitTick = 0;
        private long nextVisitTick = 0;
        private int credits = DEFAULT_CREDITS;
        private int maxImportsPerVisit = DEFAULT_MAX_IMPORTS;
        private int maxExportsPerVisit = DEFAULT_MAX_EXPORTS;
        private final List<MerchantTradeResult> history = new ArrayList<>();
        private final List<CreditTransaction> transactions = new ArrayList<>();
        private final Map<String, Long> recentImports = new LinkedHashMap<>();

        public boolean enabled() {
            return enabled;
        }

        public long lastVisitTick() {
            return lastVisitTick;
        }

        public long nextVisitTick() {
            return nextVisitTick;
        }

        public int credits() {
            return credits;
        }

        public int maxImportsPerVisit() {
            return maxImportsPerVisit;
        }

        public int maxExportsPerVisit() {
            return maxExportsPerVisit;
        }

        /**
         * Returns an unmodifiable copy, newest first, so callers cannot change the stored list,
         * and records added later do not appear in a copy already taken.
         */
        public List<MerchantTradeResult> history() {
            return List.copyOf(history);
        }

        public List<CreditTransaction> transactions() {
            return List.copyOf(transactions);
        }

        /**
         * Returns 0 for an item that was never imported, which reads the same as an import at tick
         * 0.
         */
        public long recentImportTick(String itemId) {
            return recentImports.getOrDefault(itemId, 0L);
        }
    }

    /**
     * Holds the outcome of a single visit. The item and reason lists are written as string lists,
     * and colonyId repeats the map key.
     */
    public record MerchantTradeResult(long tick, int colonyId, List<String> importedItems, List<String> exportedItems, int creditsDelta, List<String> skippedReasons) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("tick", tick);
            tag.putInt("colonyId", colonyId);
            tag.putInt("creditsDelta", creditsDelta);
            tag.put("importedItems", stringList(importedItems));
            tag.put("exportedItems", stringList(exportedItems));
            tag.put("skippedReasons", stringList(skippedReasons));
            return tag;
        }

        /**
         * Absent lists read back as empty and absent numbers as 0.
         */
        static MerchantTradeResult load(CompoundTag tag) {
            return new MerchantTradeResult(
                tag.getLong("tick"),
                tag.getInt("colonyId"),
                readStringList(tag.getList("importedItems", Tag.TAG_STRING)),
                readStringList(tag.getList("exportedItems", Tag.TAG_STRING)),
                tag.getInt("creditsDelta"),
                readStringList(tag.getList("skippedReasons", Tag.TAG_STRING)));
        }

        /**
         * Reports only the list sizes and the delta; two imports, no exports and a delta of 40
         * give "imported=2, exported=0, creditsDelta=40".
         */
        public String summary() {
            return "imported=" + importedItems.size() + ", exported=" + exportedItems.size() + ", creditsDelta=" + creditsDelta;
        }
    }

    /**
     * Records one credit change with its item, quantity and reason; each field is written under a
     * key of the same name.
     */
    public record CreditTransaction(long tick, int colonyId, String type, String itemId, int quantity, int creditsDelta, String reason) {
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.putLong("tick", tick);
            tag.putInt("colonyId", colonyId);
            tag.putString("type", type);
            tag.putString("itemId", itemId);
            tag.putInt("quantity", quantity);
            tag.putInt("creditsDelta", creditsDelta);
            tag.putString("reason", reason);
            return tag;
        }

        /**
         * Missing strings read back as empty strings and missing numbers as 0.
         */
        static CreditTransaction load(CompoundTag tag) {
            return new CreditTransaction(
                tag.getLong("tick"),
                tag.getInt("colonyId"),
                tag.getString("type"),
                tag.getString("itemId"),
                tag.getInt("quantity"),
                tag.getInt("creditsDelta"),
                tag.getString("reason"));
        }
    }

    private static ListTag stringList(List<String> values) {
        ListTag list = new ListTag();
        for (String value : values) {
            list.add(StringTag.valueOf(value));
        }
        return list;
    }

    /**
     * Reads entries by index in stored order, so load returns each list in the order save wrote
     * it.
     */
    private static List<String> readStringList(ListTag list) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            result.add(list.getString(i));
        }
        return result;
    }
}
