// Stand-in for the host (MineColonies): a request for a tool of a type and a level range.
package com.minecolonies.api.colony.requestsystem.requestable;

import com.minecolonies.api.equipment.registry.EquipmentTypeEntry;

import net.minecraft.world.item.ItemStack;

public class Tool implements IRequestable {
    private final EquipmentTypeEntry equipmentType;
    private final int minLevel;
    private final int maxLevel;
    private final ItemStack result;

    public Tool(EquipmentTypeEntry equipmentType, int minLevel, int maxLevel, ItemStack result) {
        this.equipmentType = equipmentType;
        this.minLevel = minLevel;
        this.maxLevel = maxLevel;
        this.result = result;
    }

    public EquipmentTypeEntry getEquipmentType() {
        return equipmentType;
    }

    public int getMinLevel() {
        return minLevel;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** The tool delivered so far; empty until one is. */
    public ItemStack getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "Tool{type=" + equipmentType.getRegistryName() + ", levels=" + minLevel + ".." + maxLevel + "}";
    }
}
