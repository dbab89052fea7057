// Stand-in for the host (MineColonies): a request for a number of one item.
package com.minecolonies.api.colony.requestsystem.requestable;

import net.minecraft.world.item.ItemStack;

public class Stack implements IRequestable {
    private final ItemStack stack;
    private final int count;

    public Stack(ItemStack stack, int count) {
        this.stack = stack;
        this.count = count;
    }

    public ItemStack getStack() {
        return stack;
    }

    public int getCount() {
        return count;
    }

    @Override
    public String toString() {
        return "Stack{stack=" + stack + ", count=" + count + "}";
    }
}
