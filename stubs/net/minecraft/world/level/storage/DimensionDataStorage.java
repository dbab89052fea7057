// Stand-in for the host (Minecraft): a level's saved data by name. save() writes every data out
// through SavedData.save and drops the loaded objects, so the next lookup reads the data back
// through its factory, as after a server restart.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> loaded = new HashMap<>();
    private final Map<String, CompoundTag> written = new HashMap<>();

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData data = loaded.get(name);
        if (data == null) {
            CompoundTag tag = written.get(name);
            data = tag == null ? factory.constructor().get() : factory.deserializer().apply(tag.copy(), registries);
            loaded.put(name, data);
        }
        return (T) data;
    }

    /** Returns how many data were written. */
    public int save() {
        for (Map.Entry<String, SavedData> entry : loaded.entrySet()) {
            written.put(entry.getKey(), entry.getValue().save(new CompoundTag(), registries));
            entry.getValue().setDirty(false);
        }
        int count = loaded.size();
        loaded.clear();
        return count;
    }
}
