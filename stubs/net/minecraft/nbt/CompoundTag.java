// Stand-in for the host (Minecraft): a map of named NBT values. Missing or mistyped keys read as 0,
// false, "" or an empty list.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Tag> values = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value.copy()));
        return copy;
    }

    public void put(String key, Tag value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, new NumericTag(TAG_INT, value));
    }

    public void putLong(String key, long value) {
        values.put(key, new NumericTag(TAG_LONG, value));
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, new NumericTag(TAG_BYTE, value ? 1 : 0));
    }

    public void putString(String key, String value) {
        values.put(key, StringTag.valueOf(value));
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public int getInt(String key) {
        return (int) number(key);
    }

    public long getLong(String key) {
        return number(key);
    }

    public boolean getBoolean(String key) {
        // Any nonzero number reads true here; the game reads only the low byte, so an int of 256
        // gives false there.
        return number(key) != 0;
    }

    public String getString(String key) {
        return values.get(key) instanceof StringTag tag ? tag.value() : "";
    }

    /** Returns the list only when its elements have the asked type (an empty list counts). */
    public ListTag getList(String key, int elementType) {
        if (values.get(key) instanceof ListTag list && (list.isEmpty() || list.get(0).getId() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    private long number(String key) {
        return values.get(key) instanceof NumericTag tag ? tag.value() : 0L;
    }
}
