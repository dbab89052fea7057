// Stand-in for the host (MineColonies): a kind of equipment, such as a pickaxe.
package com.minecolonies.api.equipment.registry;

import net.minecraft.resources.ResourceLocation;

public record EquipmentTypeEntry(ResourceLocation getRegistryName) {
}
