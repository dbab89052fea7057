// Stand-in for the host (MineColonies): a request to carry a stack between buildings.
package com.minecolonies.api.colony.requestsystem.requestable.deliveryman;

import com.minecolonies.api.colony.requestsystem.requestable.IRequestable;

import net.minecraft.world.item.ItemStack;

public class Delivery implements IRequestable {
    private final ItemStack stack;

    public Delivery(ItemStack stack) {
        this.stack = stack;
    }

    public ItemStack getStack() {
        return stack;
    }

    @Override
    public String toString() {
        return "Delivery{stack=" + stack + "}";
    }
}
