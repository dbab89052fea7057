// Stand-in for the host (MineColonies): an item a build needs, how many, and how many are at hand or
// on their way.
package com.minecolonies.core.colony.buildings.utils;

import net.minecraft.world.item.ItemStack;

public class BuildingBuilderResource {
    private final ItemStack stack;
    private final int amount;
    private int available;
    private int amountInDelivery;

    public BuildingBuilderResource(ItemStack stack, int amount) {
        this.stack = stack;
        this.amount = amount;
    }

    public ItemStack getItemStack() {
        return stack;
    }

    public int getAmount() {
        return amount;
    }

    public int getAvailable() {
        return available;
    }

    public void setAvailable(int available) {
        this.available = available;
    }

    public int getAmountInDelivery() {
        return amountInDelivery;
    }

    public void setAmountInDelivery(int amountInDelivery) {
        this.amountInDelivery = amountInDelivery;
    }
}
