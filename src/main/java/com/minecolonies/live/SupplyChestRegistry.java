/*
 * Tracks which containers are linked to which colony as supply chests, and saves that list with
 * the world. Each link is keyed by dimension, position and colony id, and has a mode. Players flip
 * a link on or off, or change its mode, through the toggle methods. Callers read the links through
 * the query methods and the static counting helpers. removeStaleRefs prunes links whose block is
 * no longer a container. Every change calls setDirty so the world save writes the list again.
 */
package com.minecolonies.live;

import com.minecolonies.api.colony.IColony;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

public final class SupplyChestRegistry extends SavedData
{
    /**
     * Key under which the list is stored in the overworld's data storage; saves written under a
     * different key are not found by get.
     */
    private static final String DATA_NAME = "minecolonieslive_supply_chests";

    /**
     * toggleRegistration and toggleMode check for an existing entry before they add one, so they
     * keep at most one entry for each (dimension, pos, colonyId) triple; load adds whatever the
     * saved list holds.
     */
    private final List<SupplyChestRef> refs = new ArrayList<>();

    /**
     * Always resolves against the overworld's storage, whatever level is passed in, so every
     * dimension shares one registry and each ref carries its own dimension.
     */
    public static SupplyChestRegistry get(final ServerLevel level)
    {
        return level.getServer().overworld().getDataStorage().computeIfAbsent(new Factory<>(SupplyChestRegistry::new, SupplyChestRegistry::load, null), DATA_NAME);
    }

    /**
     * Entries whose dimension string does not parse as a resource location are dropped; an
     * unrecognised mode name becomes COUNT_ONLY through byName.
     */
    public static SupplyChestRegistry load(final CompoundTag tag, final HolderLookup.Provider provider)
    {
        SupplyChestRegistry data = new SupplyChestRegistry();
        ListTag entries = tag.getList("entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < entries.size(); i++)
        {
            CompoundTag entry = entries.getCompound(i);
            ResourceLocation dimensionId = ResourceLocation.tryParse(entry.getString("dimension"));
            if (dimensionId == null)
            {
                continue;
            }

            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION, dimensionId);
            // Positions are stored packed into one long by BlockPos.asLong, which mirrors save.
            BlockPos pos = BlockPos.of(entry.getLong("pos"));
            int colonyId = entry.getInt("colonyId");
            SupplyMode mode = SupplyMode.byName(entry.getString("mode"));
            data.refs.add(new SupplyChestRef(dimension, pos, colonyId, mode));
        }
        return data;
    }

    /**
     * Writes one compound per ref, using the same four keys that load reads, in list order.
     */
    @Override
    public @NotNull CompoundTag save(final CompoundTag tag, final HolderLookup.Provider provider)
    {
        ListTag entries = new ListTag();
        for (SupplyChestRef ref : refs)
        {
            CompoundTag entry = new CompoundTag();
            entry.putString("dimension", ref.dimension.location().toString());
            entry.putLong("pos", ref.pos.asLong());
            entry.putInt("colonyId", ref.colonyId);
            entry.putString("mode", ref.mode.name());
            entries.add(entry);
        }
        tag.put("entries", entries);
        return tag;
    }

    /**
     * Returns true when the position is now registered and false when an existing link was
     * removed; new links always start in COUNT_ONLY mode.
     */
    public boolean toggleRegistration(final ResourceKey<Level> dimension, final BlockPos pos, final int colonyId)
    {
        SupplyChestRef existing = getRef(dimension, pos, colonyId);
        if (existing != null)
        {
            refs.remove(existing);
            setDirty();
            return false;
        }

        // The position is copied with immutable() so that a mutable position the caller reuses
        // cannot change the stored key later.
        refs.add(new SupplyChestRef(dimension, pos.immutable(), colonyId, SupplyMode.COUNT_ONLY));
        setDirty();
        return true;
    }

    public SupplyMode toggleMode(final ResourceKey<Level> dimension, final BlockPos pos, final int colonyId)
    {
        SupplyChestRef existing = getRef(dimension, pos, colonyId);
        if (existing == null)
        {
            // An unregistered position is left untouched and COUNT_ONLY is reported.
            return SupplyMode.COUNT_ONLY;
        }

        // Records are immutable, so the mode flips by replacing the ref: COUNT_ONLY becomes
        // IMPORT_TO_WAREHOUSE and the reverse. The replacement moves the ref to the end of the
        // list.
        SupplyMode next = existing.mode == SupplyMode.COUNT_ONLY ? SupplyMode.IMPORT_TO_WAREHOUSE : SupplyMode.COUNT_ONLY;
        refs.remove(existing);
        refs.add(new SupplyChestRef(dimension, pos.immutable(), colonyId, next));
        setDirty();
        return next;
    }

    public boolean isRegistered(final ResourceKey<Level> dimension, final BlockPos pos, final int colonyId)
    {
        return getRef(dimension, pos, colonyId) != null;
    }

    /**
     * Filters by colony id alone, so refs from every dimension are returned; countMatching skips
     * the ones outside the colony's world.
     */
    public List<SupplyChestRef> refsForColony(final IColony colony)
    {
        List<SupplyChestRef> result = new ArrayList<>();
        for (SupplyChestRef ref : refs)
        {
            if (ref.colonyId == colony.getID())
            {
                result.add(ref);
            }
        }
        return result;
    }

    /**
     * Returns only links in the given dimension that are set to import; SupplyChestSync reads this
     * list on each of its runs.
     */
    public List<SupplyChestRef> refsForImport(final ResourceKey<Level> dimension)
    {
        List<SupplyChestRef> result = new ArrayList<>();
        for (SupplyChestRef ref : refs)
        {
            if (ref.dimension().equals(dimension) && ref.mode() == SupplyMode.IMPORT_TO_WAREHOUSE)
            {
                result.add(ref);
            }
        }
        return result;
    }

    /**
     * Returns null for an unregistered position, which callers can tell apart from COUNT_ONLY.
     */
    public SupplyMode modeFor(final ResourceKey<Level> dimension, final BlockPos pos, final int colonyId)
    {
        SupplyChestRef ref = getRef(dimension, pos, colonyId);
        return ref == null ? null : ref.mode();
    }

    /**
     * Only refs in this level's dimension whose chunk is loaded are checked. Refs in unloaded
     * chunks or other dimensions are kept, so a link is never dropped just because its area is
     * unloaded.
     */
    public void removeStaleRefs(final ServerLevel level)
    {
        boolean changed = false;
        // An explicit iterator lets it.remove() delete entries during the loop without a
        // ConcurrentModificationException.
        Iterator<SupplyChestRef> it = refs.iterator();
        while (it.hasNext())
        {
            SupplyChestRef ref = it.next();
            if (!ref.dimension.equals(level.dimension()))
            {
                continue;
            }
            if (!level.hasChunkAt(ref.pos))
            {
                continue;
            }
            if (!isUsableContainer(level, ref.pos))
            {
                it.remove();
                changed = true;
            }
        }

        if (changed)
        {
            setDirty();
        }
    }

    /**
     * Matches any stack of the template's item by using ItemStack.isSameItem. An empty template,
     * or a colony whose world is not a server level, counts 0.
     */
    public static int countMatching(final IColony colony, final ItemStack template)
    {
        if (template.isEmpty() || !(colony.getWorld() instanceof ServerLevel level))
        {
            return 0;
        }
        return countMatching(colony, stack -> ItemStack.isSameItem(stack, template));
    }

    /**
     * Sums stack sizes over every slot of each linked container in the colony's own dimension, in
     * either mode; for example, slots holding 64 and 10 matching items give 74. Links whose block
     * is no longer a container are skipped.
     */
    public static int countMatching(final IColony colony, final Predicate<ItemStack> predicate)
    {
        if (!(colony.getWorld() instanceof ServerLevel level))
        {
            return 0;
        }

        int count = 0;
        SupplyChestRegistry data = get(level);
        for (SupplyChestRef ref : data.refsForColony(colony))
        {
            if (!ref.dimension.equals(level.dimension()))
            {
                continue;
            }

            Container container = getContainer(level, ref.pos);
            if (container == null)
            {
                continue;
            }

            for (int slot = 0; slot < container.getContainerSize(); slot++)
            {
                ItemStack stack = container.getItem(slot);
                if (!stack.isEmpty() && predicate.test(stack))
                {
                    count += stack.getCount();
                }
            }
        }

        return count;
    }

    /**
     * Any block entity that implements Container qualifies, such as chests and barrels; everything
     * else yields null.
     */
    static Container getContainer(final Level level, final BlockPos pos)
    {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        return blockEntity instanceof Container container ? container : null;
    }

    static boolean isUsableContainer(final Level level, final BlockPos pos)
    {
        return getContainer(level, pos) != null;
    }

    /**
     * Linear scan: colony id, dimension and position must all match.
     */
    private SupplyChestRef getRef(final ResourceKey<Level> dimension, final BlockPos pos, final int colonyId)
    {
        for (SupplyChestRef ref : refs)
        {
            if (ref.colonyId == colonyId && ref.dimension.equals(dimension) && ref.pos.equals(pos))
            {
                return ref;
            }
        }
        return null;
    }

    public enum SupplyMode
    {
        COUNT_ONLY,
        IMPORT_TO_WAREHOUSE;

        /**
         * Names are compared with Objects.equals, so a null name or an unknown name falls back to
         * COUNT_ONLY instead of throwing, as valueOf would.
         */
        static SupplyMode byName(final String name)
        {
            for (SupplyMode mode : values())
            {
                if (Objects.equals(mode.name(), name))
                {
                    return mode;
                }
            }
            return COUNT_ONLY;
        }
    }

    /**
     * The first three components identify a link; mode is the only part that toggleMode changes.
     */
    public record SupplyChestRef(ResourceKey<Level> dimension, BlockPos pos, int colonyId, SupplyMode mode)
    {
    }
}
